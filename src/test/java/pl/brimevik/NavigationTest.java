/*
 * Drives the launched activity through the day tabs, the category drawer, the toolbar menu and the
 * back button. After each step it checks which markers, list tabs, drawer items and pages remain.
 * Each test first serves events on chosen days and launches. Between an action and the checks that
 * follow it, the test calls settle.
 */
package pl.brimevik;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.view.Gravity;
import android.view.Menu;
import android.widget.TextView;

import io.realm.Realm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

import pl.brimevik.models.Category;

/** Jobs 4, 5 and 8: day tabs, the category filter drawer, toolbar and back. */
public class NavigationTest extends AppTestCase {

    private List<String> drawerTitles() {
        List<String> titles = new ArrayList<>();
        Menu menu = activity.navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    private List<String> listTabs() {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        return titles;
    }

    private String tabTitle(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void dayTabsAreNamedFromTodayAndRedrawMapListAndDrawerForTheirDay() throws Exception {
        // The Polish default locale is set only around serve and launch. The finally block
        // restores it even when either call throws, so other tests in the same JVM keep the old
        // default.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("pl", "PL"));
        try {
            serve(event(1, 11, "Impreza", noonOfDay(0)), event(2, 12, "Koncert", noonOfDay(2)),
                    event(3, 13, "Koncert", noonOfDay(2)), event(4, 14, "Sport", noonOfDay(2)));
            launch();
        } finally {
            Locale.setDefault(locale);
        }
        String[] names = app().getResources().getStringArray(R.array.short_days);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(noonOfDay(0) * 1000);
        // Maps Calendar's DAY_OF_WEEK (Sunday 1 to Saturday 7) to a Monday-first index: Monday 2
        // gives (2+5)%7 = 0, and Sunday 1 gives 6.
        int monday = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        assertEquals(names[monday], tabTitle(R.id.tab_today));
        // The sixth tab is six days after today, which is the day before today's weekday. For
        // example, a Wednesday index 2 gives (2+6)%7 = 1, which is Tuesday.
        assertEquals(names[(monday + 6) % 7], tabTitle(R.id.tab_sixth));
        // At start only event 1 falls on day 0, so only its marker is on the map.
        assertEquals(Collections.singletonList(1), markerIds());

        activity.findViewById(R.id.tab_second).performClick();
        settle();
        assertEquals(2, PartyMap.getInstance().getSelectedDay());
        List<Integer> ids = markerIds();
        // The test sorts the ids because it does not rely on the order of the markers.
        Collections.sort(ids);
        assertEquals(Arrays.asList(2, 3, 4), ids);
        // The list tabs show "Wszystkie" and then each category of day 2 once: Koncert appears
        // once although it has two events, and day 0's Impreza is absent.
        assertEquals(Arrays.asList("Wszystkie", "Koncert", "Sport"), listTabs());
        // The drawer starts with the select-all and unselect-all items, followed by the same
        // per-day categories.
        assertEquals(Arrays.asList("Zaznacz wszystkie", "Odznacz wszystkie", "Koncert", "Sport"), drawerTitles());
    }

    @Test
    public void theDrawerFiltersCategoriesOfEveryDayByName() throws Exception {
        serve(event(1, 11, "Impreza", noonOfDay(0)), event(2, 12, "Koncert", noonOfDay(0)),
                event(3, 13, "Koncert", noonOfDay(1)));
        launch();
        // Unchecking Koncert on day 0 also unchecks the Koncert category of day 1. The loop checks
        // every Category row with that name, and only the Impreza event stays on the map.
        tapDrawerItem("Koncert");
        assertEquals(Collections.singletonList(1), markerIds());
        for (Category koncert : Realm.getDefaultInstance().where(Category.class).equalTo("name", "Koncert").findAll())
            assertFalse(koncert.isSelectedForFilter());
        // Once one category is off, the "Zaznacz wszystkie" item at index 0 is no longer checked.
        assertFalse(activity.navigationView.getMenu().getItem(0).isChecked());

        tapDrawerItem("Odznacz wszystkie");
        assertEquals(Collections.emptyList(), markerIds());
        // After "Odznacz wszystkie", the map has no markers and that item, at index 1, is checked.
        assertTrue(activity.navigationView.getMenu().getItem(1).isChecked());

        tapDrawerItem("Zaznacz wszystkie");
        // Both day-0 events come back; event 3 is on day 1, so it stays off the map.
        assertEquals(2, markerIds().size());
        assertTrue(activity.navigationView.getMenu().getItem(0).isChecked());
    }

    @Test
    public void theToolbarSwitchesPagesAndBackReturnsToTheMapThenExitsOnASecondPress() throws Exception {
        serve(event(1, 11, "Impreza", noonOfDay(0)));
        launch();
        Menu menu = activity.toolbar.getMenu();
        menu.performIdentifierAction(R.id.menu_list, 0);
        settle();
        // The list is page 1. There the toolbar shows sort and hides the list item.
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertTrue(menu.findItem(R.id.menu_sort).isVisible());
        assertFalse(menu.findItem(R.id.menu_list).isVisible());

        // Back from the list page returns to the map page without finishing.
        activity.onBackPressed();
        assertEquals(0, activity.viewPager.getCurrentItem());
        menu.performIdentifierAction(R.id.menu_map_sort, 0);
        // Advancing the main looper by a second runs anything the drawer opening has posted with a
        // delay.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.drawerLayout.computeScroll(); // the host draws no frames, which would run the slide
        settle();
        assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.LEFT));

        // Back on the map page shows the press-again snackbar instead of finishing.
        activity.onBackPressed();
        assertEquals("Naciśnij ponownie Wstecz, aby wyjść", snackbarText());
        // Waiting 2.1 s lets the press-again window lapse, so the next back counts as a first
        // press again. The test expects a window shorter than 2100 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // This back falls inside the window opened by the press before it, so the activity
        // finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
