/*
 * Contract between the events list view, which builds a pager from titles, and its presenter.
 */
package pl.brimevik.events_list;

import io.realm.Realm;

import java.util.ArrayList;

interface EventsContract {
    interface View{
        void setUpViewPager(final ArrayList<String> titles, int day);
    }

    interface UserActionListener{
        void fragmentInitialization(Realm realm, int day);
    }
}
