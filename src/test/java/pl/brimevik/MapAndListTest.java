/*
 * Robolectric tests of the map and list pages. The map test uses native graphics so marker bitmaps
 * have real pixels to compare. The list test runs on a tall h900dp screen, so all four rows are
 * laid out as RecyclerView children at once. markerOf finds a marker through the IdentifyTupple
 * tag on it, and rowNames reads the place text of the laid-out rows in order.
 */
package pl.brimevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pl.brimevik.dialog_fragment.DialogFragmentView;
import pl.brimevik.fragments.MapFragment;

/** Jobs 6 and 7: the map with its bottom sheet, the list with its tabs, sort and rows. */
public class MapAndListTest extends AppTestCase {

    private Marker markerOf(GoogleMap map, int id) {
        for (Marker marker : map.getMarkers())
            if (((IdentifyTupple) marker.getTag()).getId() == id) return marker;
        throw new AssertionError("no marker for " + id);
    }

    private List<String> rowNames() {
        RecyclerView rows = activity.findViewById(R.id.recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.place)).getText().toString());
        return names;
    }

    private static void click(View view) {
        view.performClick();
        settle();
    }

    /**
     * The centre pixel serves as a cheap fingerprint for matching a marker icon with a drawable.
     */
    private static int centreOf(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMapShowsTheDaysEventsAndAMarkerTapOpensTheSheet() throws Exception {
        // Day 0 has events 1 to 4: 2 is promoted, 3 has a faketstamp, and 4 has mapctrl 2. A
        // second gid of id 1 falls on day 1 at 13:00, promoted and carrying an avatar resource.
        // Only 1 and 2 are expected as day-0 markers.
        serve(event(1, 11, "Impreza", noonOfDay(0)), event(2, 12, "Koncert", noonOfDay(0)).put("promotedx", 1),
                event(3, 13, "Sport", noonOfDay(0)).put("faketstamp", noonOfDay(0) + 3600),
                event(4, 14, "Teatr", noonOfDay(0)).put("mapctrl", 2), event(1, 15, "Impreza", noonOfDay(1) + 3600)
                        .put("promotedx", 1).put("avatar", "android.resource://pl.brimevik/" + R.drawable.koncert));
        launch();
        // A refresh replaces the map fragment. The weak reference, cleared within ten gc calls,
        // shows that the old fragment is not held anywhere.
        WeakReference<MapFragment> replaced = new WeakReference<>(mapFragment());
        awaitLoad(() -> {
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            giveFix();
        });
        for (int i = 0; i < 10 && replaced.get() != null; i++) System.gc();
        assertNull(replaced.get());

        List<Integer> ids = markerIds();
        Collections.sort(ids);
        assertEquals(Arrays.asList(1, 2), ids);
        // With all categories deselected, only the promoted event 2 is expected to remain; the
        // next drawer item selects all of them again.
        tapDrawerItem("Odznacz wszystkie");
        assertEquals(Collections.singletonList(2), markerIds());
        tapDrawerItem("Zaznacz wszystkie");

        MapFragment mapFragment = mapFragment();
        View sheet = mapFragment.getView().findViewById(R.id.bottom_sheet);
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
        GoogleMap map = map();
        map.tapMarker(markerOf(map, 1));
        settle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.getState());
        assertEquals("Miejsce 1", ((TextView) sheet.findViewById(R.id.place)).getText().toString());
        // The sheet's behaviour must refuse a touch on the sheet, so user dragging is off while it
        // is collapsed.
        assertFalse(behavior.onTouchEvent((CoordinatorLayout) sheet.getParent(), sheet,
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, sheet.getTop() + 10, 0)));

        // Both a tap on the map and a tap on the dropdown icon are expected to hide the sheet.
        map.tapMap(new LatLng(LAT, LON));
        settle();
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, behavior.getState());
        map.tapMarker(markerOf(map, 2));
        settle();
        click(sheet.findViewById(R.id.dropdown_icon));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, behavior.getState());

        map.tapMarker(markerOf(map, 2));
        settle();
        // The sheet's first view opens the dialog as a child of the map fragment, with the tapped
        // marker's event id.
        click(sheet.findViewById(R.id.first));
        Fragment dialog = mapFragment.getChildFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog instanceof DialogFragmentView);
        assertEquals(2, dialog.getArguments().getInt("id"));

        // On this tab, id 1 shows its day-1 event. Its icon may only become the avatar later,
        // hence waitUntil, and its time reads 13:00, from noon + 3600.
        activity.findViewById(R.id.tab_first).performClick();
        final int avatar = centreOf(BitmapFactory.decodeResource(app().getResources(), R.drawable.koncert));
        waitUntil(() -> centreOf(markerOf(map(), 1).getIcon().getBitmap()) == avatar);
        map.tapMarker(markerOf(map, 1));
        settle();
        assertEquals("13:00", ((TextView) sheet.findViewById(R.id.time)).getText().toString());
    }

    @Test
    @Config(qualifiers = "h900dp")
    public void theListShowsTheDaysTabsAndSortedRowsAndARowOpensTheDialog() throws Exception {
        // Day-1 times: event 1 at 15:00, 2 at 14:00, 3 at 13:00, and the promoted 4 at 12:00.
        serve(event(1, 11, "Impreza", noonOfDay(1) + 3 * 3600), event(2, 12, "Impreza", noonOfDay(1) + 2 * 3600),
                event(3, 13, "Koncert", noonOfDay(1) + 3600), event(4, 14, "Sport", noonOfDay(1)).put("promotedx", 1));
        launch();
        activity.findViewById(R.id.tab_first).performClick();
        activity.toolbar.getMenu().performIdentifierAction(R.id.menu_list, 0);
        settle();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // There are four tabs, "Wszystkie" plus the day's three categories, and the default order
        // puts the promoted event 4 first.
        assertEquals(4, tabs.getTabCount());
        assertEquals(Arrays.asList("Wszystkie", "Impreza"), Arrays.asList(tabs.getTabAt(0).getText().toString(),
                tabs.getTabAt(1).getText().toString()));
        assertEquals(Arrays.asList("Miejsce 4", "Miejsce 1", "Miejsce 2", "Miejsce 3"), rowNames());

        // The list must survive a restart cycle before the time sort is chosen from the toolbar.
        controller.pause().stop().restart().start().resume();
        settle();
        activity.toolbar.getMenu().performIdentifierAction(R.id.time, 0);
        settle();
        // Sorting by time keeps the promoted row on top, then orders the rest by ascending time:
        // 13:00, 14:00, 15:00.
        assertEquals(Arrays.asList("Miejsce 4", "Miejsce 3", "Miejsce 2", "Miejsce 1"), rowNames());

        RecyclerView rows = activity.findViewById(R.id.recycler_view);
        // The fourth row is event 1. Its dialog sits in the list page's child fragment chain,
        // where RecyclerViewAdapter adds it.
        click(rows.getChildAt(3));
        DialogFragmentView dialog = (DialogFragmentView) activity.getSupportFragmentManager().getFragments().get(1)
                .getChildFragmentManager().getFragments().get(0).getChildFragmentManager().findFragmentByTag("dialog");
        assertEquals(1, dialog.getArguments().getInt("id"));
        click(dialog.getView().findViewById(R.id.fav_image_view));
        click(dialog.getView().findViewById(R.id.close_dialog_button));
        // After starring and closing, event 1 moves up to just behind the promoted row, so the
        // list is expected to re-sort favourites once the dialog is dismissed.
        assertEquals(Arrays.asList("Miejsce 4", "Miejsce 1", "Miejsce 3", "Miejsce 2"), rowNames());
    }
}
