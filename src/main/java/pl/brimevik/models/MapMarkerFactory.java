/*
 * Builds Google Maps marker options for events by inflating an Android layout for each marker and
 * drawing it into a bitmap. createMapMarker stores the activity, position and inflater on the
 * instance and computes the icon, which getMarkerOptions then reads, so the two must be called in
 * that order. Plain events get a category icon bitmap kept in an LRU cache keyed by category and
 * size. Favourite or promoted events get a tinted marker around an avatar loaded through Picasso,
 * built anew on every call.
 */
package pl.brimevik.models;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import pl.brimevik.MainActivity;
import pl.brimevik.R;

public class MapMarkerFactory {

    /**
     * Compared with the event's getMapctrl() value in getSize, where only SMALL_MARKER changes the
     * outcome; any other value gives the normal size.
     */
    private static final int NORMAL_MARKER = 0;
    private static final int SMALL_MARKER = 1;
    public static final int NO_MARKER = 2;

    private BitmapDescriptor icon;
    private LatLng position;
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Holds only category marker bitmaps across calls; avatar markers are never stored here, since
     * each depends on the event's own image.
     */
    private LruCache<String, Bitmap> memoryCache;

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public LruCache<String, Bitmap> getMemoryCache() {
        return memoryCache;
    }

    public void setMemoryCache(LruCache<String, Bitmap> memoryCache) {
        this.memoryCache = memoryCache;
    }

    public MapMarkerFactory() {
        // The budget is an eighth of the heap limit in kilobytes, the same unit sizeOf counts in:
        // with a 256 MB limit, maxMemory is 262144 and the cache may hold 32768 KB of bitmaps.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;

        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // An ARGB_8888 marker of 100 by 120 pixels takes 48000 bytes, which integer
                // division counts as 46.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Each call overwrites position, inflater and icon and returns this, so getMarkerOptions can
     * be chained. One instance can serve many events as long as each marker's options are read
     * before the next call.
     */
    public MapMarkerFactory createMapMarker(Activity activity, Event event) {
        this.activity = activity;
        position = event.getPosition();

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        icon = generateIcon(event);

        return this;
    }

    /**
     * Reads whatever the last createMapMarker call left; before any such call both icon and
     * position are null.
     */
    public MarkerOptions getMarkerOptions() {
        return new MarkerOptions().icon(this.icon).position(this.position);
    }

    @NonNull
    private BitmapDescriptor generateIcon(Event event) {
        Size size = getSize(event);

        // An event that is neither favourite nor promoted (getPromotedx() of 0) takes the cached
        // category path; any other event takes the avatar path.
        Bitmap icon = !event.isFavourite() && event.getPromotedx() == 0 ?
                getCommonMarkerBitmap(event, size) :
                getImageMarkerBitmap(event, size);
        return BitmapDescriptorFactory.fromBitmap(icon);
    }

    private Bitmap getCommonMarkerBitmap(Event event, Size size) {
        Bitmap bitmap;
        // The key joins the category and the size name: Koncert at small size gives KoncertSMALL,
        // so the two sizes of one category are cached apart.
        String key = event.getCategory() + size.toString();

        // On a miss the bitmap is rendered once and stored, and later events with the same
        // category and size reuse it until the LRU evicts it.
        if (memoryCache.get(key) == null) {
            bitmap = getCommonMarker(event.getCategory(), size);
            memoryCache.put(key, bitmap);
        } else {
            bitmap = memoryCache.get(key);
        }

        return bitmap;
    }

    private Size getSize(Event event) {
        // Favourite or promoted events are always NORMAL. Other events are SMALL only when
        // getMapctrl() equals 1, so 0, NO_MARKER (2) or any other value gives NORMAL.
        return !event.isFavourite() && event.getPromotedx() == 0 ?
                event.getMapctrl() == SMALL_MARKER ? Size.SMALL : Size.NORMAL
                : Size.NORMAL;
    }

    @SuppressLint("InflateParams")
    private Bitmap getImageMarkerBitmap(Event event, Size size) {
        // Built fresh on every call because the avatar and the tint differ per event.
        View marker = inflateImageMarkerView(size);

        ImageView icon = marker.findViewById(R.id.icon);
        ImageView markerImage = marker.findViewById(R.id.marker);
        ImageView markerBorder = marker.findViewById(R.id.marker_border);

        loadEventIcon(event, icon);
        colorizeMarker(event, markerImage, markerBorder);

        return createDrawableFromView(marker);
    }

    private View inflateImageMarkerView(Size size) {
        int layout = size == Size.SMALL ? R.layout.image_marker_small : R.layout.image_marker;
        // With a null parent the root's layout parameters from XML are dropped, which is why
        // createDrawableFromView sets WRAP_CONTENT before measuring.
        return inflater.inflate(layout, null);
    }

    private void loadEventIcon(Event event, ImageView icon) {
        // Same condition that routes an event to the image marker, so in that path the avatar is
        // always requested. Picasso sets it at once only from its memory cache; otherwise it comes
        // after the marker is drawn, so the map is redrawn once it has been fetched.
        if (event.getPromotedx() != 0 || event.isFavourite()) {
            Picasso.with(activity).load(event.getAvatar()).into(icon);
            if (icon.getDrawable() == null) {
                // The callback casts the activity to MainActivity, so any other activity type
                // throws ClassCastException once the fetch succeeds.
                Picasso.with(activity).load(event.getAvatar()).fetch(new Callback.EmptyCallback() {
                    @Override
                    public void onSuccess() {
                        ((MainActivity) activity).refreshMap();
                    }
                });
            }
        }
    }

    private void colorizeMarker(Event event, ImageView marker, ImageView markerBorder) {
        // The two checks run independently. An event that is both favourite and promoted is tinted
        // red first and then yellow, so yellow wins. An event with neither flag would stay
        // untinted, but generateIcon never sends such an event here.
        if (event.isFavourite()) {
            colorizeFavourite(marker, markerBorder);
        }
        if (event.getPromotedx() != 0) {
            colorizePromoted(marker, markerBorder);
        }
    }

    private void colorizeDefault(ImageView marker, ImageView markerBorder) {
        marker.clearColorFilter();
        marker.setColorFilter(ContextCompat.getColor(getActivity(), R.color.markerGreen));
        markerBorder.setColorFilter(ContextCompat.getColor(getActivity(), R.color.markerBorderGreen));
    }

    /**
     * Tints the body and the border from a paired set of red colour resources; the promoted
     * variant below does the same with yellow.
     */
    private void colorizeFavourite(ImageView marker, ImageView markerBorder) {
        marker.clearColorFilter();
        marker.setColorFilter(ContextCompat.getColor(getActivity(), R.color.markerRed));
        markerBorder.setColorFilter(ContextCompat.getColor(getActivity(), R.color.markerBorderRed));
    }

    private void colorizePromoted(ImageView marker, ImageView markerBorder) {
        marker.clearColorFilter();
        marker.setColorFilter(ContextCompat.getColor(getActivity(), R.color.markerYellow));
        markerBorder.setColorFilter(ContextCompat.getColor(getActivity(), R.color.markerBorderYellow));
    }

    private Bitmap createDrawableFromView(View view) {
        // The display size only bounds the layout pass; the bitmap itself takes the view's
        // measured size.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The raw pixel counts carry no MeasureSpec mode bits, so they act as UNSPECIFIED specs
        // and the view measures to its natural wrap-content size.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        // ARGB_8888 keeps the transparency around the marker shape at four bytes per pixel, and it
        // is this size that the LRU cache counts.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    private Bitmap getCommonMarker(String category, Size size) {
        View marker = inflateMarkerView(size);

        ImageView icon = marker.findViewById(R.id.icon);
        Drawable imageIcon = getDrawableFromCategory(category);

        // When no drawable comes back, the icon view keeps whatever the layout sets.
        if (imageIcon != null) {
            icon.setImageDrawable(imageIcon);
        }

        return createDrawableFromView(marker);
    }

    private View inflateMarkerView(Size size) {
        int layout = size == Size.SMALL ? R.layout.marker_small : R.layout.marker;
        return inflater.inflate(layout, null);
    }

    private Drawable getDrawableFromCategory(String category) {
        // Matching is exact and case-sensitive on the category text. A null category throws
        // NullPointerException in the switch, and any unlisted name falls to the default.
        switch (category) {
            case ("Impreza"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.impreza, null);
            case ("Koncert"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.koncert, null);
            case ("Kino letnie"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.kino_letnie, null);
            case ("Karaoke"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.karaoke, null);
            case ("Chillout"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.chillout, null);
            case ("Sport"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.sport, null);
            case ("Kultura"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.kultura, null);
            case ("Warsztat"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.warsztat, null);
            case ("Spacer"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.spacer, null);
            case ("Dla dzieci"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.dla_dzieci, null);
            case ("Stand-Up & Kabaret"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.standup, null);
            case ("Wystawa"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.wystawa, null);
            case ("Podroze"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.podroze, null);
            case ("Teatr"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.teatr, null);
            case ("Teatr Impro"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.teatr_impro, null);
            case ("Film"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.film, null);
            case ("Rozrywka"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.rozrywka, null);
            case ("Zakupy & Moda"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.zakupy, null);
            case ("Jedz & Pij"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.jedz_i_pij, null);
            case ("Zdrowie & Uroda"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.zdrowie, null);
            case ("Edukacja & Nauka"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.edukacja, null);
            case ("Dla Studenta"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.dla_studenta, null);
            case ("Praca & Biznes"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.praca, null);
            case ("Targi"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.targi, null);
            case ("Polityka & Swiat"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.polityka, null);
            case ("Zwiedzanie"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.zwiedzanie, null);
            case ("Noc Muzeow"):
                return ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.nocmuzeow, null);
            default:
                // Unknown categories get a transparent drawable, so the icon view draws nothing.
                return ResourcesCompat.getDrawable(getActivity().getResources(), android.R.color.transparent, null);
        }
    }

    /**
     * The constant's name, SMALL or NORMAL, becomes part of the category-marker cache key.
     */
    private enum Size {
        SMALL,
        NORMAL
    }
}
