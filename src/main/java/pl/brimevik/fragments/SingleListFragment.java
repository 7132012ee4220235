/*
 * Lists one day's events in a RecyclerView, optionally limited to one category, with Realm doing
 * the filtering and sorting. Day and category come from the creation arguments; the sort criterion
 * comes from the default shared preference "sortCriteria". A new adapter is built whenever
 * preferences change while the fragment is resumed. Realm is opened in onActivityCreated and
 * closed in onDestroyView, and the fragment passes itself to each adapter it builds.
 */
package pl.brimevik.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import pl.brimevik.R;
import pl.brimevik.adapters.RecyclerViewAdapter;
import pl.brimevik.models.Event;

public class SingleListFragment extends Fragment implements DialogInterface.OnDismissListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String DAY = "day";
    private static final String CATEGORY_NAME = "categoryName";
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    private RecyclerViewAdapter adapter;

    private Realm realm;


    public static SingleListFragment newInstance(int day, String categoryName) {
        Bundle args = new Bundle();
        args.putInt(DAY, day);
        args.putString(CATEGORY_NAME, categoryName);
        SingleListFragment fragment = new SingleListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_single_list, container, false);
        ButterKnife.bind(this, view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // refreshes current page when is swipped
        if (isVisibleToUser && isResumed()) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        realm = Realm.getDefaultInstance();
        // The sort criterion defaults to 0, by distance, when the preference was never set.
        int sortCriteria = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("sortCriteria", 0);
        adapter = new RecyclerViewAdapter(sortedRealmResults(sortCriteria), this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Preference changes are observed only between onResume and onPause.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        realm.close();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Calls onResume directly to register the preference listener again, then redraws the
        // rows.
        onResume();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any preference change, not only sortCriteria, rebuilds the adapter with freshly sorted
        // results.
        adapter = new RecyclerViewAdapter(sortedRealmResults(sharedPreferences.getInt("sortCriteria", 0)), this);
        recyclerView.setAdapter(adapter);
    }

    private RealmResults<Event> sortedRealmResults(int sortCriteria) {
        String categoryName = getArguments().getString(CATEGORY_NAME);
        int day = getArguments().getInt(DAY);

        RealmResults<Event> events;

        // Three sort keys: promoted events first, then favourites, then the chosen criterion as
        // the tie-breaker.
        String[] fieldNames = new String[3];
        fieldNames[0] = "promotedx";
        fieldNames[1] = "isFavourite";
        Sort[] sortNames = new Sort[3];
        sortNames[0] = Sort.DESCENDING;
        sortNames[1] = Sort.DESCENDING;

        // 0 sorts by distance ascending, 1 by datetstamp ascending, 2 by eventrank descending, and
        // any other value, e.g. 5, by id descending.
        switch (sortCriteria) {
            case 0:
                fieldNames[2] = "distance";
                sortNames[2] = Sort.ASCENDING;
                break;
            case 1:
                fieldNames[2] = "datetstamp";
                sortNames[2] = Sort.ASCENDING;
                break;
            case 2:
                fieldNames[2] = "eventrank";
                sortNames[2] = Sort.DESCENDING;
                break;
            default:
                fieldNames[2] = "id";
                sortNames[2] = Sort.DESCENDING;
                break;
        }

        // A null category or the literal "Wszystkie" title from the presenter means every event of
        // the day.
        if (categoryName == null || categoryName.equals("Wszystkie")) {
            events = realm.where(Event.class)
                    .equalTo("dayIndex", day)
                    .findAllSorted(fieldNames, sortNames);
        } else {
            events = realm.where(Event.class)
                    .equalTo("category", categoryName)
                    .equalTo("dayIndex", day)
                    .findAllSorted(fieldNames, sortNames);
        }

        return events;
    }
}
