/*
 * Turns a fired event alarm into a notification. It reads the id, gid, name and hash extras, looks
 * up the Event with that id and gid in Realm, and posts a notification. Tapping it opens
 * MainActivity with the same id and gid. It then clears the event's alarm id in a transaction. The
 * Realm instance opened in the constructor is closed at the end of onReceive, so an instance is
 * not usable for a second broadcast.
 */
package pl.brimevik;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.brimevik.models.Event;
import pl.brimevik.utils.Utils;

public class AlarmReceiver extends BroadcastReceiver {


    private static String TAG = AlarmReceiver.class.getSimpleName();
    private Realm realm;

    public AlarmReceiver() {
        realm = Realm.getDefaultInstance();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        int id = intent.getIntExtra("id", Event.INVALID_ID);
        int gid = intent.getIntExtra("gid", Event.INVALID_ID);
        String name = intent.getStringExtra("name");
        // A missing hash falls back to 0, so alarms sent without it share one notification slot.
        int hash = intent.getIntExtra("hash", 0);

        Event event = getEvent(id, gid);

        Log.e(TAG, String.format("Event notif: %d, %s", id, name));

        Intent resultIntent = createIntent(context, id, gid);

        // The hash is both the PendingIntent request code and the notification id, so events with
        // different hashes get separate notifications, while a repeat of the same hash replaces
        // the earlier one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, hash, resultIntent, 0);
        showNotification(context, hash, event, resultPendingIntent);

        // Resetting to NO_ALARM_ID after the alarm has fired keeps BootReceiver, which only
        // re-arms events whose alarm id is not NO_ALARM_ID, from scheduling this event again.
        unsetAlarmProperty(event);
        realm.close();
    }


    private void showNotification(Context context, int hash, Event event, PendingIntent resultPendingIntent) {

        NotificationCompat.Builder mBuilder = buildNotification(context, event, resultPendingIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.notify(hash, mBuilder.build());

    }

    private NotificationCompat.Builder buildNotification(Context context, Event event, PendingIntent resultPendingIntent) {
        return new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_access_time_white_18dp)
                .setContentTitle("PartyMap :: dziś, " + getFormattedTime(event.getDatetstamp() * 1000L))
                .setContentText(Utils.fromHtml(event.getDatainfo()))
                .setContentIntent(resultPendingIntent)
                .setShowWhen(false)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND);
    }

    private String getFormattedTime(long datetstamp) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        return simpleDateFormat.format(new Date(datetstamp));
    }

    @NonNull
    private Intent createIntent(Context context, int id, int gid) {
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("id", id);
        resultIntent.putExtra("gid", gid);
        return resultIntent;
    }

    private Event getEvent(int id, int gid) {
        return realm.where(Event.class).equalTo("id", id).equalTo("gid", gid).findFirst();
    }

    private void unsetAlarmProperty(final Event event) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Realm objects may only be modified inside a write transaction, which is why the
                // setter runs in one.
                event.setAlarmId(Event.NO_ALARM_ID);
            }
        });
    }

}
