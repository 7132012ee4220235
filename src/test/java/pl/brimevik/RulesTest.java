/*
 * Checks where PartyMap.dayIndexOf puts a time, and what EventsServiceApiImpl.onLoaded does when
 * the same week is loaded twice into the default Realm. Between the two loads the user marks a
 * favourite, sets an alarm and unchecks a category. The second load must keep all three and must
 * count each day's categories again without duplicating rows.
 */
package pl.brimevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

import pl.brimevik.models.Category;
import pl.brimevik.models.Event;
import pl.brimevik.models.EventsServiceApi;
import pl.brimevik.models.EventsServiceApiImpl;

/** The rules that the screens rest on: the day of an event, and what a fresh load keeps. */
public class RulesTest extends AppTestCase {

    /**
     * The test helpers work in seconds, and dayIndexOf takes milliseconds.
     */
    private static int dayOf(long seconds) {
        return PartyMap.dayIndexOf(seconds * 1000);
    }

    @Test
    public void daysRunFrom4amTo4amAndEverythingPastTheSixthIsDaySix() {
        for (int day = 0; day < 7; day++) assertEquals(day, dayOf(noonOfDay(day)));
        // Noon minus eight hours is 04:00 on day 2. One minute earlier still counts as day 1, and
        // one minute later counts as day 2.
        long fourOnDayTwo = noonOfDay(2) - 8 * 3600;
        assertEquals(1, dayOf(fourOnDayTwo - 60));
        assertEquals(2, dayOf(fourOnDayTwo + 60));
        // Times past the sixth day are clamped to 6, and days before today come out as 0.
        assertEquals(6, dayOf(noonOfDay(30)));
        assertEquals(0, dayOf(noonOfDay(-2)));
    }

    @Test
    public void aFreshLoadKeepsFavouritesAlarmsAndUncheckedCategoriesAndCountsCategoriesPerDay() throws Exception {
        // Each completed load adds its coordinates here, so the test can count loads and check
        // what was passed.
        final List<double[]> finished = new ArrayList<>();
        EventsServiceApiImpl api = new EventsServiceApiImpl(new EventsServiceApi.Callback() {
            @Override
            public void onFinishedLoading(double latitude, double longitude) {
                finished.add(new double[]{latitude, longitude});
            }

            @Override
            public void onConnectionErrorOccurred() {
            }
        });
        final Realm realm = Realm.getDefaultInstance();
        JSONArray week = new JSONArray().put(event(1, 11, "Koncert", noonOfDay(0))).put(event(2, 12, "Impreza", noonOfDay(0)))
                .put(event(3, 13, "Impreza", noonOfDay(0))).put(event(4, 14, "Impreza", noonOfDay(1)));
        api.onLoaded(realm, week, LAT, LON);
        // The favourite is set through EventsFavManager, while the alarm and filter changes below
        // are written in a Realm transaction. Realm only allows changes to managed objects inside
        // a write transaction.
        new EventsFavManager(realm).setEventsIdFavValue(2, true);
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.where(Event.class).equalTo("id", 3).findFirst().setAlarmId(77);
                realm.where(Category.class).equalTo("name", "Koncert").findFirst().setSelectedForFilter(false);
            }
        });

        // Loads exactly the same JSON a second time, over the rows and the user changes made
        // above.
        api.onLoaded(realm, week, LAT, LON);
        // Each load reports finishing once, and the second load passes the same LAT it was given.
        assertEquals(2, finished.size());
        assertEquals(LAT, finished.get(1)[0], 0);
        assertTrue(realm.where(Event.class).equalTo("id", 2).findFirst().isFavourite());
        assertFalse(realm.where(Event.class).equalTo("id", 3).findFirst().isFavourite());
        assertEquals(77, realm.where(Event.class).equalTo("id", 3).findFirst().getAlarmId());
        // Event 2 has no alarm, so event 3's alarm id is kept on event 3 only and is not spread to
        // other events.
        assertEquals(Event.NO_ALARM_ID, realm.where(Event.class).equalTo("id", 2).findFirst().getAlarmId());
        // Day 0 holds Impreza with two events (ids 2 and 3) and Koncert with one. Sorting by
        // count, descending, puts Impreza first. Koncert stays unchecked after the reload.
        RealmResults<Category> dayZero = realm.where(Category.class).equalTo("dayIndex", 0)
                .findAllSorted("numberOfEvents", Sort.DESCENDING);
        assertEquals(2, dayZero.size());
        assertEquals("Impreza", dayZero.get(0).getName());
        assertEquals(2, dayZero.get(0).getNumberOfEvents());
        assertEquals(1, dayZero.get(1).getNumberOfEvents());
        assertTrue(dayZero.get(0).isSelectedForFilter());
        assertFalse(dayZero.get(1).isSelectedForFilter());
        // Day 1 has a single category, since event 4 is its only event.
        assertEquals(1, realm.where(Category.class).equalTo("dayIndex", 1).findAll().size());
        // The reload leaves four events, not eight.
        assertEquals(4, realm.where(Event.class).findAll().size());
    }
}
