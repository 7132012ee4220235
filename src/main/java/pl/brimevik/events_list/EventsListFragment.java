/*
 * Inflates the list layout and, once the view exists, hands PartyMap's selected day to its
 * EventsListPresenter. setUpViewPager is the EventsContract.View method through which tab titles
 * and the day arrive. Each call gives the ViewPager a new EventsListPagerAdapter and links the
 * TabLayout to it.
 */
package pl.brimevik.events_list;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.realm.Realm;

import java.util.ArrayList;

import pl.brimevik.PartyMap;
import pl.brimevik.R;
import pl.brimevik.adapters.EventsListPagerAdapter;

/**
 * List page: a tab for every event of the selected day, then one for each of that day's
 * categories, each holding a SingleListFragment.
 */
public class EventsListFragment extends Fragment implements EventsContract.View {

    @BindView(R.id.tab_layout) TabLayout tabLayout;
    @BindView(R.id.events_view_pager) ViewPager viewPager;

    /**
     * Built during field initialisation with this fragment as its view, so it exists before any
     * lifecycle call. getmActionListener exposes it to other code.
     */
    private final EventsListPresenter mActionListener = new EventsListPresenter(this);

    public static EventsListFragment newInstance() {
        return new EventsListFragment();
    }

    public EventsListPresenter getmActionListener() {
        return mActionListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_events_list, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A Realm is opened only for the presenter call and closed right after. Objects read from
        // it are invalid after close, so that work has to finish inside the call.
        Realm realm = Realm.getDefaultInstance();
        mActionListener.fragmentInitialization(realm, PartyMap.getInstance().getSelectedDay());
        realm.close();
    }

    @Override
    public void setUpViewPager(final ArrayList<String> titles, int day) {
        // The child FragmentManager is used because the pages are nested fragments. A fresh
        // adapter is made on each call, which replaces every page.
        viewPager.setAdapter(new EventsListPagerAdapter(getChildFragmentManager(), titles, day));
        tabLayout.setupWithViewPager(viewPager);
    }
}
