/*
 * Robolectric tests of DialogFragmentView and what it triggers: the event details, the WebView
 * error view and its retry, and the share and Facebook intents. They also cover the map button,
 * the favourite star, the alarm bell, the notification an alarm posts, and rescheduling after
 * boot. openDialog shows dialogs straight on the activity's FragmentManager, and each click is
 * followed by settle so posted work runs before any assertion. Scheduled alarms are read through
 * Robolectric's ShadowAlarmManager, and the favourite and alarm flags through Realm.
 */
package pl.brimevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;

import io.realm.Realm;
import io.realm.RealmResults;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import pl.brimevik.dialog_fragment.DialogFragmentView;
import pl.brimevik.models.Event;

/** Jobs 9 to 12: the event dialog, favourites, alarms and their notification, boot. */
public class EventDialogTest extends AppTestCase {

    /**
     * Uses the same newInstance arguments as a row tap, but shows the dialog on the activity's
     * manager rather than on a list fragment's.
     */
    private DialogFragmentView openDialog(int id, int gid) {
        DialogFragmentView dialog = DialogFragmentView.newInstance(id, gid);
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        settle();
        return dialog;
    }

    /**
     * Returns the clicked view after settling, so callers can check its activated state once the
     * click's effects have run.
     */
    private static View click(DialogFragmentView dialog, int id) {
        View view = dialog.getView().findViewById(id);
        view.performClick();
        settle();
        return view;
    }

    private static String text(DialogFragmentView dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    /**
     * Returns every stored event with this id. Several events can share an id and differ only by
     * gid, as in the favourites test.
     */
    private static RealmResults<Event> events(int id) {
        return Realm.getDefaultInstance().where(Event.class).equalTo("id", id).findAll();
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(alarmManager());
    }

    @Test
    public void theDialogShowsTheEventRetriesSharesOpensFacebookAndShowsItOnTheMap() throws Exception {
        serve(event(1, 11, "Impreza", noonOfDay(0)));
        launch();
        DialogFragmentView dialog = openDialog(1, 11);
        assertEquals("Miejsce 1", text(dialog, R.id.place));
        assertEquals("ul. Długa 1", text(dialog, R.id.address));
        assertEquals("Warszawa", text(dialog, R.id.city));
        // noonOfDay(0) in seconds shows as "12:00". Event 1 sits at LAT + 0.0001, about 11.1 m
        // north of the fix, which the dialog shows as "11 m".
        assertEquals(new SimpleDateFormat("dd/MM").format(new Date(noonOfDay(0) * 1000)), text(dialog, R.id.date));
        assertEquals("12:00", text(dialog, R.id.time));
        assertEquals("11 m", text(dialog, R.id.distance));

        WebView webView = dialog.getView().findViewById(R.id.web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Drives the WebViewClient by hand: a page start, then an error carried by a proxy
        // WebResourceRequest that answers false to every call, then a finish. After that the app
        // is expected to hide the WebView.
        client.onPageStarted(webView, "http://api.eventfeed.example/szczegoly/1", null);
        client.onReceivedError(webView, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, arguments) -> false), null);
        client.onPageFinished(webView, "http://api.eventfeed.example/szczegoly/1");
        assertEquals(View.GONE, webView.getVisibility());
        // A different URL is loaded first, so the last loaded URL after the retry click shows that
        // the retry reloaded the details URL.
        webView.loadUrl("about:blank");
        assertEquals(View.VISIBLE, click(dialog, R.id.dialogViewConnectionErrorView).getVisibility());
        assertEquals("http://api.eventfeed.example/szczegoly/1", shadowOf(webView).getLastLoadedUrl());

        click(dialog, R.id.share_button);
        // Sharing goes through a chooser, whose wrapped intent carries the event's share URL as
        // EXTRA_TEXT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("http://api.eventfeed.example/e/1",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        click(dialog, R.id.fb_button);
        assertEquals(Uri.parse("https://www.facebook.com/events/1"), shadowOf(activity).getNextStartedActivity().getData());

        click(dialog, R.id.map_button);
        // The map button is expected to dismiss the dialog, move the camera to zoom 18 on the
        // event, and leave the sheet collapsed.
        assertFalse(dialog.isAdded());
        CameraUpdate camera = map().getCamera();
        assertEquals(18f, camera.zoom, 0);
        assertEquals(LAT + 0.0001, camera.target.latitude, 1e-9);
        View sheet = mapFragment().getView().findViewById(R.id.bottom_sheet);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(sheet).getState());
    }

    @Test
    public void theStarMakesEveryEventOfThatIdAFavouriteWithAnAlarmKeptOverARefresh() throws Exception {
        // Id 1 appears twice, with gids 11 and 12 on days 2 and 3. The test expects the star to
        // mark every event with that id, and the alarm to sit on gid 11.
        serve(event(1, 11, "Impreza", noonOfDay(2)), event(1, 12, "Impreza", noonOfDay(3)),
                event(2, 13, "Koncert", noonOfDay(2)), event(3, 14, "Sport", noonOfDay(2)));
        launch();
        // Even with every category deselected through the drawer, the map still shows event 1, so
        // a favourite is expected to stay on the map.
        activity.findViewById(R.id.tab_second).performClick();
        tapDrawerItem("Odznacz wszystkie");
        DialogFragmentView dialog = openDialog(1, 11);
        assertTrue(click(dialog, R.id.fav_image_view).isActivated());
        assertTrue(events(1).get(0).isFavourite() && events(1).get(1).isFavourite());
        assertTrue(Realm.getDefaultInstance().where(Event.class).equalTo("gid", 11).findFirst().isAlarmSetOnThisEvent());
        assertEquals(List.of(1), markerIds());

        // A connectivity broadcast plus a fix makes the app fetch again. The favourite and alarm
        // flags must survive the stored events being refreshed.
        awaitLoad(new Runnable() {
            @Override
            public void run() {
                app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                giveFix();
            }
        });
        assertTrue(events(1).get(0).isFavourite() && events(1).get(1).isFavourite());
        assertTrue(Realm.getDefaultInstance().where(Event.class).equalTo("gid", 11).findFirst().isAlarmSetOnThisEvent());
        assertFalse(events(3).get(0).isFavourite());

        // Starring from the other gid of id 1 toggles the star off, and both events lose it.
        dialog = openDialog(1, 12);
        assertFalse(click(dialog, R.id.fav_image_view).isActivated());
        assertFalse(events(1).get(0).isFavourite() || events(1).get(1).isFavourite());
    }

    @Test
    public void theBellSetsAnAlarmThreeHoursAheadWhoseNotificationOpensTheEvent() throws Exception {
        // This event is one hour away, so an alarm three hours ahead would already be in the past.
        // The bell must stay off and schedule nothing.
        long soon = System.currentTimeMillis() / 1000 + 3600;
        serve(event(1, 11, "Impreza", noonOfDay(2)), event(2, 12, "Koncert", soon));
        launch();
        DialogFragmentView tooLate = openDialog(2, 12);
        assertFalse(click(tooLate, R.id.alarm_image_view).isActivated());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        tooLate.dismiss();

        DialogFragmentView dialog = openDialog(1, 11);
        assertTrue(click(dialog, R.id.alarm_image_view).isActivated());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The trigger is the event's seconds minus 3 × 3600, in milliseconds, so noon of day 2
        // gives 09:00 that day.
        assertEquals((noonOfDay(2) - 3 * 3600) * 1000, alarm.triggerAtTime);

        alarms().fireAlarm(alarm);
        settle();
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("PartyMap :: dziś, 12:00", shadowOf(notification).getContentTitle().toString());
        // Firing the alarm is expected to clear the event's stored alarm flag.
        assertFalse(events(1).get(0).isAlarmSetOnThisEvent());

        // Restarting with the notification's saved intent must open the dialog tagged "dialog" for
        // gid 11, with the event's details filled in.
        start(shadowOf(notification.contentIntent).getSavedIntent());
        DialogFragmentView opened = (DialogFragmentView) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(11, opened.getArguments().getInt("gid"));
        assertEquals("Miejsce 1", text(opened, R.id.place));
    }

    @Test
    public void bootSetsTheAlarmsOfStoredEventsAgain() throws Exception {
        serve(event(1, 11, "Impreza", noonOfDay(2)), event(2, 12, "Koncert", noonOfDay(3)));
        launch();
        click(openDialog(1, 11), R.id.alarm_image_view);
        // Cancelling through AlarmManager leaves the stored flag set, as a reboot would. The boot
        // broadcast must then reschedule only that one alarm.
        alarmManager().cancel(alarms().getNextScheduledAlarm().operation);

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals((noonOfDay(2) - 3 * 3600) * 1000, scheduled.get(0).triggerAtTime);
        // The bell now toggles off, and must cancel the rescheduled alarm as well.
        assertFalse(click(openDialog(1, 11), R.id.alarm_image_view).isActivated());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
