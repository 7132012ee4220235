/*
 * Binds a BottomBar from the given view and labels seven tabs with short day names, starting from
 * the current day. Hours before 04:00 count as the previous day. Tab selections are turned into an
 * integer position and passed to the callback.
 */
package pl.brimevik.Managers;

import android.content.res.Resources;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

import java.util.Calendar;

import pl.brimevik.PartyMap;
import pl.brimevik.R;

public class BottomBarNavigationManager implements OnTabSelectListener {

    private final OnBottomBarNavigationItemSelected callback;

    @BindView(R.id.bottomBarDays) BottomBar bottomBar;

    public interface OnBottomBarNavigationItemSelected {
        void onBottomNavigationItemSelected(int position);
    }

    /**
     * The order matters: the bottomBar field is null until ButterKnife.bind runs, and titles are
     * set before the listener is attached.
     */
    public BottomBarNavigationManager(@NonNull final OnBottomBarNavigationItemSelected callback,
                                      final View view) {
        this.callback = callback;
        ButterKnife.bind(this, view);
        setBottomBarDayNames();
        bottomBar.setOnTabSelectListener(this);
    }

    private void setBottomBarDayNames() {
        final String[] array = arrayOfDays();
        // This expects the bar to have at least seven tabs and short_days to have at least seven
        // entries.
        for (int i = 0; i < 7; i++) bottomBar.getTabAtPosition(i).setTitle(array[i]);
    }

    @Override
    public void onTabSelected(@IdRes int tabId) {
        int position = getPositionOfTab(tabId);
        callback.onBottomNavigationItemSelected(position);
    }

    /**
     * The six listed tab ids map to 1 through 6, and any other id, including the first tab's,
     * returns 0.
     */
    private int getPositionOfTab(@IdRes int tabId) {
        switch (tabId) {
            case R.id.tab_first:
                return 1;
            case R.id.tab_second:
                return 2;
            case R.id.tab_third:
                return 3;
            case R.id.tab_fourth:
                return 4;
            case R.id.tab_fifth:
                return 5;
            case R.id.tab_sixth:
                return 6;
            default:
                return 0;
        }
    }

    private static String[] arrayOfDays() {
        final Resources res = PartyMap.getInstance().getResources();
        final String[] daysNames = res.getStringArray(R.array.short_days);
        final String[] array = new String[7];
        Calendar calendarNow = Calendar.getInstance();
        long now = calendarNow.getTimeInMillis();
        Calendar calendarTemp = Calendar.getInstance();
        // Between midnight and 04:00, the clock is moved back five hours so those hours belong to
        // the previous day; for example, 02:30 Thursday becomes 21:30 Wednesday.
        if (calendarNow.get(Calendar.HOUR_OF_DAY) < 4) {
            now = now - (5 * 60 * 60 * 1000);
        }
        calendarTemp.setTimeInMillis(now);
        for (int i = 0; i < 7; i++) {
            // The day is taken relative to the locale's first day of week and then wrapped into
            // 0..6. For example, with Monday first (2) and Wednesday (4), i=0 gives 2, and i=5
            // gives 7, which wraps to 0.
            int counter = calendarTemp.get(Calendar.DAY_OF_WEEK) - calendarTemp.getFirstDayOfWeek() + i;
            if (counter > 6) counter = counter - 7;
            if (counter < 0) counter = counter + 7;
            array[i] = daysNames[counter];
        }
        return array;
    }
}
