package pl.brimevik;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import eventfeed.EventFeedServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.brimevik.fragments.MapFragment;

/**
 * Runs the app the way its users do, here under Robolectric: the events feed stand-in on a free
 * local port with the given data, the proxy settings pointing the app at it, the launcher's
 * MainActivity, the location permission answered, a GPS fix given to Android's LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    static final double LAT = 52.2297, LON = 21.0122;
    private EventFeedServer feed;
    MainActivity activity;
    ActivityController<MainActivity> controller;

    @After
    public void stopFeed() {
        if (feed != null) feed.stop();
    }

    Application app() {
        return RuntimeEnvironment.getApplication();
    }

    void serve(File data) throws Exception {
        feed = new EventFeedServer(data);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(feed.getPort()));
    }

    void serve(JSONObject... events) throws Exception {
        File data = File.createTempFile("events", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), new JSONArray(java.util.Arrays.asList(events)).toString().getBytes(StandardCharsets.UTF_8));
        serve(data);
    }

    /** An event near (LAT, LON) at the given time in seconds. */
    static JSONObject event(int id, int gid, String category, long datetstamp) throws Exception {
        return new JSONObject().put("id", id).put("gid", gid).put("lat", LAT + id / 10000.0).put("lon", LON)
                .put("name", "Miejsce " + id).put("address", "ul. Długa " + id).put("city", "Warszawa")
                .put("detailsurl", "http://api.eventfeed.example/szczegoly/" + id)
                .put("shareurl", "http://api.eventfeed.example/e/" + id).put("furl", "https://www.facebook.com/events/" + id)
                .put("datainfo", "<b>Opis</b> " + id).put("category", category).put("datetstamp", datetstamp)
                .put("eventrank", id % 7).put("mapctrl", 0).put("promotedx", 0).put("faketstamp", 0);
    }

    /** Noon of day index d (days run 04:00 to 04:00), by the test's own clock, in seconds. */
    static long noonOfDay(int day) {
        Calendar calendar = Calendar.getInstance();
        if (calendar.get(Calendar.HOUR_OF_DAY) < 4) calendar.add(Calendar.HOUR_OF_DAY, -5);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, day);
        return calendar.getTimeInMillis() / 1000;
    }

    void setGps(boolean on) {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Starts the app from the intent and waits for its first load; the GPS has a fix if asked. */
    MainActivity start(final Intent intent) {
        awaitLoad(new Runnable() {
            @Override
            public void run() {
                controller = Robolectric.buildActivity(MainActivity.class, intent);
                activity = controller.setup().get();
                giveFix();
            }
        });
        return activity;
    }

    /** Starts the app, grants location as a user would, gives a GPS fix, and waits for that load. */
    MainActivity launch() {
        setGps(true);
        start(new Intent(app(), MainActivity.class));
        grantAndFix();
        return activity;
    }

    void grantAndFix() {
        awaitLoad(new Runnable() {
            @Override
            public void run() {
                shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
                activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        new int[]{PackageManager.PERMISSION_GRANTED});
                giveFix();
            }
        });
    }

    /** Runs what is posted (the location client's connection), then the GPS has its fix. */
    void giveFix() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(fix);
    }

    /** Runs the action and waits until the app has drawn a fresh load. */
    void awaitLoad(Runnable action) {
        final PagerAdapter before = activity == null ? null : activity.viewPager.getAdapter();
        action.run();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                PagerAdapter now = activity.viewPager.getAdapter();
                return now != null && now != before;
            }
        });
        settle();
    }

    void waitUntil(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < deadline) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
                if (condition.call()) return;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
    }

    /** Lets layout, the map's ready call and posted work run. */
    static void settle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    MapFragment mapFragment() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof MapFragment && fragment.isAdded()) return (MapFragment) fragment;
        return null;
    }

    GoogleMap map() {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapFragment().getChildFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        settle();
        return map[0];
    }

    /** The ids of the events that the map shows, in their order. */
    List<Integer> markerIds() {
        List<Integer> ids = new ArrayList<>();
        for (Marker marker : map().getMarkers()) ids.add(((IdentifyTupple) marker.getTag()).getId());
        return ids;
    }

    void tapDrawerItem(String title) {
        MenuBuilder menu = (MenuBuilder) activity.navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) menu.performItemAction(item, 0);
        }
        settle();
    }

    /** The text of the newest snackbar, once shown. */
    String snackbarText() {
        settle();
        for (int i = activity.coordinatorLayout.getChildCount() - 1; i >= 0; i--) {
            TextView text = activity.coordinatorLayout.getChildAt(i).findViewById(android.support.design.R.id.snackbar_text);
            if (text != null) return text.getText().toString();
        }
        return null;
    }
}
