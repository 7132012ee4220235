/*
 * Robolectric tests of start-up, built on AppTestCase. Each test serves a JSON events feed, starts
 * MainActivity, then checks what was stored in Realm and what was shown. The tests cover the first
 * load and its permission request, and the basis for distances: a GPS fix, PartyMap's Warsaw
 * default without permission, and the saved place while GPS is off. They also cover the
 * no-internet and feed-error badges. Expected distances come from Location.distanceBetween on each
 * stored event's own coordinates.
 */
package pl.brimevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;

import io.realm.Realm;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import pl.brimevik.models.Category;
import pl.brimevik.models.Event;

/** Jobs 1 to 3: start and load, location, network. */
public class AppStartTest extends AppTestCase {

    /**
     * Reads the default Realm anew on each call, so the result reflects the app's latest write.
     */
    private Event stored(int id) {
        return Realm.getDefaultInstance().where(Event.class).equalTo("id", id).findFirst();
    }

    /**
     * Gives whole metres as the test expects getDistance to hold them. distanceBetween writes a
     * float into result[0] and the cast truncates, so 11.9 becomes 11.
     */
    private static int metres(Event event, double lat, double lon) {
        float[] result = new float[1];
        Location.distanceBetween(event.getLat(), event.getLon(), lat, lon, result);
        return (int) result[0];
    }

    @Test
    public void startLoadsTheWeekStoresItAndShowsTheMap() throws Exception {
        // Three events: two categories on day 0 and one on day 2, which the category checks below
        // rely on.
        serve(event(1, 11, "Impreza", noonOfDay(0)), event(2, 12, "Koncert", noonOfDay(0)),
                event(3, 13, "Impreza", noonOfDay(2)));
        // The count of open Realm instances before launch. The last assertion uses it to show that
        // the destroyed activity closed every instance it opened.
        int open = Realm.getGlobalInstanceCount(Realm.getDefaultConfiguration());
        launch();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Once the load has finished, the last dialog shown must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Wydarzenia zostały wczytane", snackbarText());
        assertEquals(0, activity.viewPager.getCurrentItem());
        Realm realm = Realm.getDefaultInstance();
        // Categories are stored per dayIndex: day 0 has two (Impreza and Koncert), and day 2 has
        // only Impreza.
        assertEquals(3, realm.where(Event.class).findAll().size());
        assertEquals(2, realm.where(Category.class).equalTo("dayIndex", 0).findAll().size());
        assertEquals("Impreza", realm.where(Category.class).equalTo("dayIndex", 2).findFirst().getName());
        realm.close();
        controller.pause().stop().destroy();
        assertEquals(open, Realm.getGlobalInstanceCount(Realm.getDefaultConfiguration()));
    }

    @Test
    public void aGpsFixIsSavedAndEventsAreMeasuredFromIt() throws Exception {
        serve(event(1, 11, "Impreza", noonOfDay(1)));
        launch();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app());
        // Coordinates are saved as raw double bits under "lat" and "lng". A missing key would
        // decode its 0 default to 0.0 and fail the check.
        assertEquals(LAT, Double.longBitsToDouble(preferences.getLong("lat", 0)), 0);
        assertEquals(LON, Double.longBitsToDouble(preferences.getLong("lng", 0)), 0);
        assertEquals(metres(stored(1), LAT, LON), stored(1).getDistance());
    }

    @Test
    public void withoutPermissionWarsawIsUsedAndBadged() throws Exception {
        serve(event(1, 11, "Impreza", noonOfDay(1)));
        // GPS is on, but no permission is granted and grantAndFix never runs. The permissions
        // badge shows, and distances are measured from PartyMap's Warsaw coordinates.
        setGps(true);
        start(new Intent(app(), MainActivity.class));
        assertEquals(View.VISIBLE, activity.badgePermissions.getVisibility());
        assertEquals(metres(stored(1), PartyMap.WARSAW_LATITUDE, PartyMap.WARSAW_LONGITUDE), stored(1).getDistance());
    }

    @Test
    public void withGpsOffTheSavedPlaceIsUsedUntilGpsComesOn() throws Exception {
        serve(event(1, 11, "Impreza", noonOfDay(1)));
        // A place is saved before start, using the same bit encoding the app reads. With GPS off,
        // it is the only basis for distances.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putLong("lat", Double.doubleToLongBits(52.3)).putLong("lng", Double.doubleToLongBits(21.1)).commit();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setGps(false);
        start(new Intent(app(), MainActivity.class));
        assertEquals(View.VISIBLE, activity.badgeGps.getVisibility());
        assertEquals(metres(stored(1), 52.3, 21.1), stored(1).getDistance());

        // Turning GPS on and giving a fix must trigger a fresh load, measured from the fix rather
        // than the saved place.
        awaitLoad(new Runnable() {
            @Override
            public void run() {
                setGps(true);
                giveFix();
            }
        });
        assertEquals(View.GONE, activity.badgeGps.getVisibility());
        assertEquals(metres(stored(1), LAT, LON), stored(1).getDistance());
    }

    @Test
    public void withoutConnectionNothingIsFetchedUntilItComesBack() throws Exception {
        serve(event(1, 11, "Impreza", noonOfDay(1)));
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app is expected to show the internet badge and to store no
        // events.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start(new Intent(app(), MainActivity.class));
        assertEquals(View.VISIBLE, activity.badgeInternet.getVisibility());
        assertEquals(0, Realm.getDefaultInstance().where(Event.class).findAll().size());

        // Restores a connected Wi-Fi network. The CONNECTIVITY_ACTION broadcast then has to start
        // the fetch that awaitLoad waits for.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        awaitLoad(new Runnable() {
            @Override
            public void run() {
                app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        });
        assertEquals(View.GONE, activity.badgeInternet.getVisibility());
        assertEquals(1, Realm.getDefaultInstance().where(Event.class).findAll().size());
    }

    @Test
    public void aFeedErrorShowsTheConnectionErrorBadge() throws Exception {
        // The feed answers with HTML instead of JSON. The expected outcome is the connection-error
        // badge, not the no-internet badge, and no dialog left showing.
        File broken = File.createTempFile("events", ".json");
        Files.write(broken.toPath(), "<html>503</html>".getBytes());
        serve(broken);
        // Built directly rather than through start, because start waits for a fresh pager adapter;
        // this case waits for the badge instead.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.badgeConnectionError.getVisibility() == View.VISIBLE;
            }
        });
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, activity.badgeInternet.getVisibility());
    }
}
