/*
 * Re-arms event alarms from Realm, since AlarmManager alarms do not persist across a device
 * reboot. Every stored event whose alarm id differs from NO_ALARM_ID gets a broadcast
 * PendingIntent to AlarmReceiver, keyed on its gid and carrying the same extras EventsAlarmManager
 * uses. It is scheduled for the offset before the event only if that moment is still in the
 * future. It then stores the gid as the event's alarm id. Events whose alarm time has already
 * passed are skipped and keep their old alarm id.
 */
package pl.brimevik;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Calendar;

import pl.brimevik.models.Event;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = BootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "Boot completed");

        Realm realm = Realm.getDefaultInstance();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Only events marked as having an alarm are re-armed; NO_ALARM_ID marks events without
        // one.
        RealmResults<Event> eventsWithAlarms = realm.where(Event.class).notEqualTo("alarmId", Event.NO_ALARM_ID).findAll();

        Log.d(TAG, String.format("Number of events with alarms: %d", eventsWithAlarms.size()));

        for (Event event : eventsWithAlarms) {

            Intent intentAlarm = new Intent(context, AlarmReceiver.class);
            // Using the gid as request code matches EventsAlarmManager, so its cancel call can
            // find alarms re-created here.
            PendingIntent pendingIntentAlarm = createPendingIntent(context, event, intentAlarm, event.getGid());

            setAlarmForEvent(event, realm, am, pendingIntentAlarm);

        }
        // Closed only after the loop because the results and the events they hold belong to this
        // Realm instance.
        realm.close();

    }

    private PendingIntent createPendingIntent(Context context, Event event, Intent intentAlarm, int requestCode) {
        intentAlarm.putExtra("id", event.getId());
        intentAlarm.putExtra("gid", event.getGid());
        intentAlarm.putExtra("name", event.getName());
        intentAlarm.putExtra("hash", event.hashCode());

        return PendingIntent.getBroadcast(context, requestCode, intentAlarm, 0);
    }

    private void setAlarmForEvent(Event event, Realm realm, AlarmManager am, PendingIntent pendingAlarm) {
        long timeAlarm = generateAlarmTime(event);
        // Despite the name, this only checks that the alarm time is after now: an event at 20:00
        // gives an alarm at 17:00, so a boot at 18:00 schedules nothing.
        if (isMoreThanGivenHoursAhead(timeAlarm)) {
            addAlarm(realm, event, am, pendingAlarm);
        }
    }

    private void addAlarm(Realm realm, Event event, AlarmManager am, PendingIntent pendingAlarm) {
        Log.d(TAG, "Set alarm");
        // The alarm time is recomputed here and equals the value checked in setAlarmForEvent.
        am.set(AlarmManager.RTC_WAKEUP, generateAlarmTime(event), pendingAlarm);

        setAlarmId(realm, event, event.getGid());
    }

    private void setAlarmId(Realm realm, final Event event, final int id) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                event.setAlarmId(id);
            }
        });
    }

    private boolean isMoreThanGivenHoursAhead(long timeAlarm) {
        Calendar currTime = Calendar.getInstance();
        Calendar selectedTime = Calendar.getInstance();
        selectedTime.setTimeInMillis(timeAlarm);
        return selectedTime.getTimeInMillis() > currTime.getTimeInMillis();
    }

    private long generateAlarmTime(Event event) {
        Calendar c = Calendar.getInstance();
        // The stamp in seconds is converted to milliseconds, then the shared hour offset is
        // subtracted.
        c.setTimeInMillis(event.getDatetstamp() * 1000L);
        c.add(Calendar.HOUR, -EventsAlarmManager.TRIGGER_ALARM_HOURS_OFFSET_BEFORE_EVENT);
        return c.getTimeInMillis();
    }


}
