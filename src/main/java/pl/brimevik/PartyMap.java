/*
 * The application class. It keeps a static instance, sets up a default Realm configuration, and
 * loads or creates a persistent random server key. It also holds the currently selected day in
 * memory. dayIndexOf groups timestamps into seven 24-hour windows from today's 04:00, using the
 * same early-morning shift as the bottom bar labels.
 */
package pl.brimevik;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.security.SecureRandom;
import java.util.Calendar;

public class PartyMap extends Application {

    /**
     * This is held only in memory, so it starts at 0 whenever the process starts.
     */
    private int selectedDay;
    private String serverKey;
    /**
     * This is null until onCreate runs, so getInstance must not be used before the application is
     * created.
     */
    private static PartyMap sInstance;
    public static final Double WARSAW_LATITUDE = 52.231656;
    public static final Double WARSAW_LONGITUDE = 21.005712;
    private static final String TAG = PartyMap.class.getSimpleName();


    public static PartyMap getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Realm.init must come before the configuration is built and set as default.
        Realm.init(this);
        RealmConfiguration config = new RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .build();

        Realm.setDefaultConfiguration(config);
        Realm.getInstance(config);

        initServerKey();
    }

    /**
     * The key is read once per process. If it is absent, ten letters are drawn from a-z with
     * SecureRandom and stored, so the same key is returned on every later launch.
     */
    private void initServerKey() {
        SharedPreferences sharedpreferences = getSharedPreferences("server_key_store", Context.MODE_PRIVATE);
        serverKey = sharedpreferences.getString("serverKey", null);

        if (serverKey == null) {

            /*Generate the server_key*/
            char[] chars = "abcdefghijklmnopqrstuvwxyz".toCharArray();
            StringBuilder sb = new StringBuilder();
            SecureRandom random = new SecureRandom();
            for (int i = 0; i < 10; i++) {
                char c = chars[random.nextInt(chars.length)];
                sb.append(c);
            }
            serverKey = sb.toString();

            /*Store the server_key in SharedPrefs*/
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("serverKey", serverKey);
            // commit() writes synchronously, so the key is on disk before onCreate returns.
            editor.commit();
        }
    }

    public String getServerKey() {
        return serverKey;
    }

    public int getSelectedDay() {
        return selectedDay;
    }

    public void setSelectedDay(int selectedDay) {
        Log.d(TAG, "SelectedDay: " + String.valueOf(selectedDay));
        this.selectedDay = selectedDay;
    }

    /**
     * The method returns 0..6 for the 24-hour window after the (shifted) current day's 04:00 that
     * contains the date. For example, with now at Tuesday 15:00, the anchor is Tuesday 04:00, and
     * Wednesday 10:00 lies in the second window, giving 1.
     */
    public static int dayIndexOf(long date) {
        int index;
        Calendar calendarNow = Calendar.getInstance();
        long now = calendarNow.getTimeInMillis();
        Calendar calendarTemp = Calendar.getInstance();
        if (calendarNow.get(Calendar.HOUR_OF_DAY) < 4) {
            now = now - (5 * 60 * 60 * 1000);
        }
        calendarTemp.setTimeInMillis(now);
        Calendar calendar = Calendar.getInstance();
        // Only the hour and minute are set to 04:00; the seconds and milliseconds of the current
        // time are kept.
        calendar.set(calendarTemp.get(Calendar.YEAR), calendarTemp.get(Calendar.MONTH), calendarTemp.get(Calendar.DAY_OF_MONTH), 4, 0);
        long timeStampNumberOne = calendar.getTimeInMillis();
        long timeStampNumberTwo = calendar.getTimeInMillis() + (24 * 60 * 60 * 1000);
        long timeStampNumberThree = calendar.getTimeInMillis() + (2 * 24 * 60 * 60 * 1000);
        long timeStampNumberFour = calendar.getTimeInMillis() + (3 * 24 * 60 * 60 * 1000);
        long timeStampNumberFive = calendar.getTimeInMillis() + (4 * 24 * 60 * 60 * 1000);
        long timeStampNumberSix = calendar.getTimeInMillis() + (5 * 24 * 60 * 60 * 1000);
        long timeStampNumberSeven = calendar.getTimeInMillis() + (6 * 24 * 60 * 60 * 1000);

        // Bounds are strict. A date before the anchor or exactly on a boundary falls to the final
        // else and gets 0, and anything after the seventh boundary gets 6.
        if (date > timeStampNumberOne && date < timeStampNumberTwo) index = 0;
        else if (date > timeStampNumberTwo && date < timeStampNumberThree) index = 1;
        else if (date > timeStampNumberThree && date < timeStampNumberFour) index = 2;
        else if (date > timeStampNumberFour && date < timeStampNumberFive) index = 3;
        else if (date > timeStampNumberFive && date < timeStampNumberSix) index = 4;
        else if (date > timeStampNumberSix && date < timeStampNumberSeven) index = 5;
        else if (date > timeStampNumberSeven) index = 6;
        else index = 0;
        return index;
    }
}
