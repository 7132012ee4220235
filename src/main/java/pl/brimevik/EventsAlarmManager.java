/*
 * Schedules and cancels the alarm that wakes AlarmReceiver a fixed number of hours before an
 * event, and records the state in Realm through the event's alarm id. Each PendingIntent uses the
 * event's gid as request code on an Intent targeting AlarmReceiver, so setting and cancelling for
 * the same gid address the same alarm. The Realm is supplied by the caller.
 */
package pl.brimevik;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import io.realm.Realm;

import java.util.Calendar;

import pl.brimevik.models.Event;

public class EventsAlarmManager {

    /**
     * Hours subtracted from the event time to get the alarm time; BootReceiver reuses this value.
     */
    public static final int TRIGGER_ALARM_HOURS_OFFSET_BEFORE_EVENT = 3;

    private Context context;
    private AlarmManager alarmManager;
    private Realm realm;

    /**
     * One Intent is shared by all calls, and each createPendingIntent overwrites its extras for
     * the current event.
     */
    private final Intent intent;

    public EventsAlarmManager(Context context, AlarmManager alarmManager, Realm realm) {
        this.alarmManager = alarmManager;
        this.context = context;
        this.realm = realm;

        this.intent = new Intent(context, AlarmReceiver.class);
    }

    /**
     * Returns true only if the alarm time is still ahead; on false neither AlarmManager nor the
     * alarm id is touched.
     */
    public boolean addAlarm(Event event) {

        long timeOfAlarm = generateAlarmTime(event);

        if (isMoreThanGivenHoursAhead(timeOfAlarm)) {

            setAlarmToAlarmManager(event, timeOfAlarm);

            // The gid doubles as the stored alarm id and the request code.
            setAlarmId(event, event.getGid());

            return true;
        }

        return false;
    }

    private void setAlarmToAlarmManager(Event event, long timeOfAlarm) {
        PendingIntent pendingAlarm = createPendingIntent(context, event);
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeOfAlarm, pendingAlarm);
    }

    /**
     * Cancels and resets the alarm id even if no alarm was set.
     */
    public void removeAlarm(Event event) {

        cancelAlarm(event);

        setAlarmId(event, Event.NO_ALARM_ID);
    }

    private void cancelAlarm(Event event) {
        PendingIntent pendingAlarm = createPendingIntent(context, event);
        alarmManager.cancel(pendingAlarm);
    }

    private void setAlarmId(final Event event, final int id) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                event.setAlarmId(id);
            }
        });
    }

    private PendingIntent createPendingIntent(Context context, Event event) {

        intent.putExtra("id", event.getId());
        intent.putExtra("gid", event.getGid());
        intent.putExtra("name", event.getName());
        intent.putExtra("hash", event.hashCode());

        return PendingIntent.getBroadcast(context, event.getGid(), intent, 0);
    }

    private long generateAlarmTime(Event event) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(event.getDatetstamp() * 1000L);
        c.add(Calendar.HOUR, -TRIGGER_ALARM_HOURS_OFFSET_BEFORE_EVENT);
        return c.getTimeInMillis();
    }

    private boolean isMoreThanGivenHoursAhead(long timeOfAlarm) {
        Calendar currTime = Calendar.getInstance();
        Calendar selectedTime = Calendar.getInstance();
        selectedTime.setTimeInMillis(timeOfAlarm);
        // The comparison is strict, so an alarm time equal to now counts as past.
        return selectedTime.getTimeInMillis() > currTime.getTimeInMillis();
    }


}
