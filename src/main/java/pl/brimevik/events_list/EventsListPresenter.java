/*
 * When asked to initialise, reads the day's categories from Realm, turns them into pager titles
 * and hands them, with the day, back to the view in a single call.
 */
package pl.brimevik.events_list;

import android.util.Log;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

import pl.brimevik.models.Category;

public class EventsListPresenter implements EventsContract.UserActionListener {

    private static final String TAG = EventsListPresenter.class.getSimpleName();

    private final EventsContract.View mEventsListFragmentView;


    EventsListPresenter(EventsContract.View mEventsListFragmentView) {
        this.mEventsListFragmentView = mEventsListFragmentView;
    }

    @Override
    public void fragmentInitialization(Realm realm, int day) {
        Log.d(TAG, "fragmentInitialization");
        ArrayList<String> titlesList = getSortedCategoriesNames(realm, day);
        mEventsListFragmentView.setUpViewPager(titlesList, day);
    }

    /**
     * Returns the fixed "Wszystkie" title first, then each category name for the day, most events
     * first; SingleListFragment treats that literal as no category filter.
     */
    private ArrayList<String> getSortedCategoriesNames(Realm realm, int day){
        RealmResults<Category> realmCategories = realm.where(Category.class)
                .equalTo("dayIndex", day)
                .findAll();

        ArrayList<String> categoriesList = new ArrayList<>();
        categoriesList.add("Wszystkie");

        // sort returns a new sorted result set, so the query result itself stays in its original
        // order.
        for (Category c : realmCategories.sort("numberOfEvents", Sort.DESCENDING)) {
            categoriesList.add(c.getName());
        }
        return categoriesList;
    }

}
