/*
 * Builds one map marker per event inside a Robolectric activity with native graphics, then reads
 * the marker's icon bitmap back. The tests tell small markers from normal ones by bitmap width,
 * and tell favourites from promoted events by the colour of the centre pixel. Each event has the
 * category "Koncert", and only its favourite, promotedx and mapctrl values vary.
 */
package pl.brimevik;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pl.brimevik.models.Event;
import pl.brimevik.models.MapMarkerFactory;

/** The marker a map event gets: its size, and its colour for favourites and promoted events. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapMarkerFactoryTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh activity, which
     * serves as the context for drawing and for resolving colours.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final MapMarkerFactory factory = new MapMarkerFactory();

    private Bitmap markerOf(boolean favourite, int promotedx, int mapctrl) {
        Event event = new Event();
        event.setCategory("Koncert");
        event.setFavourite(favourite);
        event.setPromotedx(promotedx);
        event.setMapctrl(mapctrl);
        return factory.createMapMarker(activity, event).getMarkerOptions().getIcon().getBitmap();
    }

    private int centreOf(Bitmap bitmap) {
        // Integer division picks the middle pixel, for example column 20 of a 41-pixel-wide
        // marker, and the colour checks expect that pixel to hold the marker's fill.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private int colour(int id) {
        return ContextCompat.getColor(activity, id);
    }

    @Test
    public void onlyAPlainEventWithMapctrlOneGetsTheSmallMarker() {
        // A mapctrl of 1 shrinks the marker only for a plain event. A favourite or promoted event
        // with mapctrl 1 gets equal widths, and both are wider than the plain small one.
        int normal = markerOf(false, 0, 0).getWidth();
        assertEquals(true, markerOf(false, 0, 1).getWidth() < normal);
        assertEquals(markerOf(true, 0, 1).getWidth(), markerOf(false, 1, 1).getWidth());
        assertEquals(true, markerOf(true, 0, 1).getWidth() > markerOf(false, 0, 1).getWidth());
    }

    @Test
    public void favouritesAreRedAndPromotedEventsYellowEvenWhenFavourite() {
        assertEquals(colour(R.color.markerRed), centreOf(markerOf(true, 0, 0)));
        assertEquals(colour(R.color.markerYellow), centreOf(markerOf(false, 1, 0)));
        // When an event is both favourite and promoted, promoted wins and its marker is yellow,
        // not red.
        assertEquals(colour(R.color.markerYellow), centreOf(markerOf(true, 1, 0)));
    }
}
