/*
 * Decides what a favourite or alarm click does to an event and reports the outcome back to the
 * dialog view. The constructor opens the default Realm and shares it between the alarm manager and
 * the favourite manager, which do the storing and scheduling. Each toggle then calls back view
 * methods to update the buttons. Adding a favourite also tries to schedule an alarm.
 */
package pl.brimevik.dialog_fragment;

import android.app.AlarmManager;
import android.content.Context;
import android.support.annotation.NonNull;

import io.realm.Realm;

import pl.brimevik.EventsAlarmManager;
import pl.brimevik.EventsFavManager;
import pl.brimevik.models.Event;

public class DialogFragmentPresenter implements DialogFragmentContract.UserActionListener {

  private final Context context;
  private final DialogFragmentContract.View dialogFragment;
  private final EventsAlarmManager eventsAlarmManager;
  private final EventsFavManager eventsFavManager;

  DialogFragmentPresenter(DialogFragmentContract.View dialogFragment) {
    Realm realm = Realm.getDefaultInstance();

    // Must be set before prepareEventsAlarmManager runs, because that helper reads this field to
    // get the alarm service.
    context = dialogFragment.getContext();
    this.dialogFragment = dialogFragment;
    eventsAlarmManager = prepareEventsAlarmManager(realm);
    eventsFavManager = new EventsFavManager(realm);
  }

  @NonNull
  private EventsAlarmManager prepareEventsAlarmManager(Realm realm) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    return new EventsAlarmManager(context, alarmManager, realm);
  }

  @Override
  public void toggleFavourite(Event event) {
    if (event.isFavourite())
      removeFromFavs(event);
    else
      addToFavs(event);
  }

  private void removeFromFavs(Event event) {
    eventsFavManager.setEventsIdFavValue(event.getId(), false);
    dialogFragment.deactivateFavourite();
  }

  private void addToFavs(Event event) {
    // The favourite is stored even when the alarm cannot be added, so the view then receives both
    // informAlarmNotSet and activateFavourite.
    tryToAddNewAlarm(event);
    eventsFavManager.setEventsIdFavValue(event.getId(), true);
    dialogFragment.activateFavourite();
  }

  @Override
  public void toggleAlarm(Event event) {
    if (!event.isAlarmSetOnThisEvent())
      tryToAddNewAlarm(event);
    else
      removeAlarm(event);
  }

  private void tryToAddNewAlarm(Event event) {
    if (eventsAlarmManager.addAlarm(event))
      dialogFragment.activateAlarm();
    else
      dialogFragment.informAlarmNotSet();
  }

  private void removeAlarm(Event event) {
    eventsAlarmManager.removeAlarm(event);
    dialogFragment.deactivateAlarm();
  }
}
