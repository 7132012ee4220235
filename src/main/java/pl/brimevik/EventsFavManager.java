/*
 * Sets the favourite flag on every stored event sharing the given id, whatever its gid, in a
 * single write transaction.
 */
package pl.brimevik;

import io.realm.Realm;
import io.realm.RealmResults;

import pl.brimevik.models.Event;

public class EventsFavManager {

    private Realm realm;

    public EventsFavManager(Realm realm) {
        this.realm = realm;
    }

    public void setEventsIdFavValue(final int id, final boolean val) {

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                // The query runs on the transaction's own Realm, so all matches are changed
                // together.
                RealmResults<Event> eventsWithSameId = realm.where(Event.class).equalTo("id", id).findAll();

                for (Event event : eventsWithSameId) {
                    event.setFavourite(val);
                }
            }
        });
    }
}
