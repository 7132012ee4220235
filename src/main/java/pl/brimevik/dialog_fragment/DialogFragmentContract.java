/*
 * Pairs the dialog's view callbacks with the presenter's actions: the view forwards favourite and
 * alarm clicks to toggleFavourite or toggleAlarm, which answer through the activate, deactivate
 * and inform methods.
 */
package pl.brimevik.dialog_fragment;

import android.content.Context;

import pl.brimevik.models.Event;

interface DialogFragmentContract {

  interface View {

    Context getContext();

    void onFavouriteClick();

    void activateFavourite();

    void deactivateFavourite();

    void onAlarmClick();

    void informAlarmNotSet();

    void activateAlarm();

    void deactivateAlarm();
  }

  interface UserActionListener {

    void toggleFavourite(Event event);

    void toggleAlarm(Event event);
  }
}
