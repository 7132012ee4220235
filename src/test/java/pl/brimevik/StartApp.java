/*
 * Runs the app end to end and prints what it shows instead of asserting, so it fails only if
 * something throws. It serves a JSON file and prints the feed's response code for a request
 * without klucz, then launches. It prints the snackbar, the seven day-tab titles, the drawer items
 * with their check state, and each map marker's tag and position, then saves a screenshot. It then
 * switches to the list and prints its tabs and visible rows into a second screenshot.
 */
package pl.brimevik;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the app as a user starts it, hosted by Robolectric, with the events feed stand-in
 * serving stubs/eventfeed/events.json. Prints what the screen shows and writes target/screen.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        // Set before serve and launch, so the screen is built under the Polish locale.
        Locale.setDefault(new Locale("pl", "PL"));
        serve(new File("stubs/eventfeed/events.json"));
        // Opens the feed address with no klucz parameter and prints only the status code.
        HttpURLConnection withoutKey = (HttpURLConnection) new URL(
                "http://api.eventfeed.example/api2015pmgutf.php?lat=52.2&lon=21.0").openConnection();
        System.out.println("Feed without klucz answers: " + withoutKey.getResponseCode());

        launch();
        System.out.println("Snackbar: " + snackbarText());
        StringBuilder days = new StringBuilder("Day tabs:");
        for (int id : new int[]{R.id.tab_today, R.id.tab_first, R.id.tab_second, R.id.tab_third,
                R.id.tab_fourth, R.id.tab_fifth, R.id.tab_sixth})
            days.append(' ').append(((TextView) activity.findViewById(id)).getText());
        System.out.println(days);
        Menu drawer = activity.navigationView.getMenu();
        for (int i = 0; i < drawer.size(); i++)
            System.out.println("Drawer: " + drawer.getItem(i).getTitle() + (drawer.getItem(i).isChecked() ? " [x]" : " [ ]"));
        // map() is expected to return the app's GoogleMap, whose markers carry a tag that is
        // printed with each position.
        for (Marker marker : map().getMarkers())
            System.out.println("Marker: " + marker.getTag() + " at " + marker.getPosition());
        screenshot(new File("target/screen.png"));

        activity.showList();
        settle();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) System.out.println("List tab: " + tabs.getTabAt(i).getText());
        RecyclerView rows = activity.findViewById(R.id.recycler_view);
        // A RecyclerView's children are only the rows currently laid out, not every item in its
        // adapter.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("Row: " + ((TextView) row.findViewById(R.id.place)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.time)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.distance)).getText());
        }
        screenshot(new File("target/screen-list.png"));
    }

    /**
     * The files are relative to the working directory, so the target directory must already exist.
     */
    private void screenshot(File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size. Bitmap.createBitmap throws on a zero
        // width or height, so the activity must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // PNG is lossless, so the quality of 100 has no effect. Try-with-resources closes the
        // stream even when compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
