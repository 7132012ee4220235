/*
 * Shows the selected day's events as markers on a Google map and, when a marker is tapped, fills a
 * bottom sheet with that event's details. Creation arguments carry a start position and a
 * location-permission flag. onMapReady sets up the map, draws markers through updateMapForDay and
 * centres the camera. Markers come from Realm: events in the categories selected for filtering,
 * plus favourites and promoted events, each kept only if shouldShowMarker allows. The tapped
 * event's ids are kept so the sheet's button can open a dialog for it.
 */
package pl.brimevik.fragments;

import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import pl.brimevik.IdentifyTupple;
import pl.brimevik.PartyMap;
import pl.brimevik.R;
import pl.brimevik.dialog_fragment.DialogFragmentView;
import pl.brimevik.map_utils.PartyBottomSheetBehavior;
import pl.brimevik.models.Category;
import pl.brimevik.models.Event;
import pl.brimevik.models.MapMarkerFactory;
import pl.brimevik.utils.Utils;

import rx.functions.Action1;

public class MapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {

    private static final String LATITUDE_KEY = "lat";
    private static final String LONGITUDE_KEY = "lng";
    private static final String PERMISSIONS_GRANTED_KEY = "perms";

    private GoogleMap googleMap;
    private Marker selectedMarker;
    private MapMarkerFactory mapMarkerFactory;

    /**
     * Markers added through addMarker, keyed by event id and gid so removeMarker can find them; a
     * later marker with the same key replaces the entry.
     */
    private HashMap<IdentifyTupple, Marker> markers = new HashMap<>();

    @BindView(R.id.bottom_sheet)
    View bottomSheet;
    @BindView(R.id.category)
    TextView category;
    @BindView(R.id.placeLogo)
    ImageView placeLogo;
    @BindView(R.id.time)
    TextView time;
    @BindView(R.id.place)
    TextView placeName;
    @BindView(R.id.title)
    TextView title;
    /**
     * Cast from the sheet's behavior in onCreateView; the cast fails unless the layout gives the
     * sheet a PartyBottomSheetBehavior.
     */
    private PartyBottomSheetBehavior behavior;

    private Realm realm;

    /**
     * Id pair of the event last shown in the sheet, set by manageBottomBehavior and read by
     * openDialog; both stay 0 until an event is shown.
     */
    private int eventGid;
    private int eventId;

    /**
     * Stores the start position and the permission flag; a lat or lng of 0 later makes
     * centreToPosition use a default view instead.
     */
    public static MapFragment newInstance(double lat, double lng, boolean locationPermissionsGranted) {
        Bundle args = new Bundle();
        args.putDouble(LATITUDE_KEY, lat);
        args.putDouble(LONGITUDE_KEY, lng);
        args.putBoolean(PERMISSIONS_GRANTED_KEY, locationPermissionsGranted);
        MapFragment fragment = new MapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map, container, false);
        ButterKnife.bind(this, v);

        // The sheet starts hidden and cannot be dragged; its collapsed height is a fifth of the
        // screen height, e.g. 1920 px gives a 384 px peek.
        if (bottomSheet != null) {
            behavior = (PartyBottomSheetBehavior) BottomSheetBehavior.from(bottomSheet);
            behavior.setAllowUserDragging(false);
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            behavior.setPeekHeight(size.y / 5);
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The map loads asynchronously, and onMapReady does the rest of the set-up.
        SupportMapFragment fm = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        fm.getMapAsync(this);

        mapMarkerFactory = new MapMarkerFactory();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reuses an instance that is already open, so onStart and onResume together still open
        // only one.
        realm = getRealmInstance();
    }

    @Override
    public void onResume() {
        super.onResume();

        realm = getRealmInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the instance from getRealmInstance; objects and queries from it cannot be used
        // after this.
        realm.close();
    }

    private Realm getRealmInstance() {
        // Opens the default Realm only while the field is null; otherwise it returns the existing
        // instance.
        return realm == null ? Realm.getDefaultInstance() : realm;
    }

    private void showBottomSheet() {
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void showBottomSheet(int id, int gid) {
        manageBottomBehavior(id, gid);
    }

    private void hideBottomSheet() {
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // The my-location layer is turned on only when the creator reported granted location
        // permission.
        if (getArguments().getBoolean(PERMISSIONS_GRANTED_KEY)) {
            googleMap.setMyLocationEnabled(true);
        }
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnMapClickListener(this);

        // Markers for the day currently selected in PartyMap are drawn before the camera moves.
        updateMapForDay(PartyMap.getInstance().getSelectedDay());
        centreToPosition();
    }

    private void centreToPosition() {
        double latitude = getArguments().getDouble(LATITUDE_KEY, 0);
        double longitude = getArguments().getDouble(LONGITUDE_KEY, 0);
        float zoom = 15;
        // A zero coordinate, including a missing argument, sends the camera to PartyMap's
        // WARSAW_LATITUDE and WARSAW_LONGITUDE at zoom 5 instead of zoom 15; e.g. lat 52.2 with
        // lng 0 still falls back.
        if (latitude == 0 || longitude == 0) {
            latitude = PartyMap.WARSAW_LATITUDE;
            longitude = PartyMap.WARSAW_LONGITUDE;
            zoom = 5;
        }
        LatLng latLng = new LatLng(latitude, longitude);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }

    /**
     * Runs one query per selected category name and appends that day's matches; with no filters
     * selected nothing is added here.
     */
    private void addEventsForADay(int day, ArrayList<Event> summaryResults, ArrayList<String> currentFilters) {
        for (String categoryName : currentFilters) {
            summaryResults.addAll(realm.where(Event.class)
                    .equalTo("dayIndex", day)
                    .equalTo("category", categoryName)
                    .findAll());
        }
    }

    /**
     * Does nothing while detached. Category events go in first; favourites and promoted events are
     * appended only if not already listed; then each event that passes shouldShowMarker gets a
     * marker.
     */
    public void updateMapForDay(int day) {
        if (getActivity() != null) {
            clearMap();

            ArrayList<Event> summaryResults = new ArrayList<>();
            addEventsForADay(day, summaryResults, getCurrentFilters());
            addFavouritesToResults(day, summaryResults);
            addPromotedToResults(day, summaryResults);
            addMarkersToMap(summaryResults);
        }
    }

    private void clearMap() {
        // googleMap is null until onMapReady, so earlier calls skip clearing.
        if (googleMap != null) {
            googleMap.clear();
        }
    }

    private void addPromotedToResults(int day, ArrayList<Event> summaryResults) {
        RealmResults<Event> promotedEvents = realm.where(Event.class)
                .equalTo("dayIndex", day)
                .notEqualTo("promotedx", 0)
                .findAll();

        for (Event e : promotedEvents) {
            // Skips events already found through their category or as favourites, so none gets a
            // second marker.
            if (!summaryResults.contains(e)) {
                summaryResults.add(e);
            }
        }
    }

    private void addFavouritesToResults(int day, ArrayList<Event> summaryResults) {
        RealmResults<Event> favouriteEvents = realm.where(Event.class)
                .equalTo("dayIndex", day)
                .equalTo("isFavourite", true)
                .findAll();

        for (Event e : favouriteEvents) {
            if (!summaryResults.contains(e)) {
                summaryResults.add(e);
            }
        }
    }

    private void addMarkersToMap(ArrayList<Event> daySummary) {
        for (Event event : daySummary) {
            if (shouldShowMarker(event)) {
                addMarker(event);
            }
        }
    }

    private boolean shouldShowMarker(Event event) {
        // Events with a non-zero faketstamp, or whose mapctrl is NO_MARKER, get no marker.
        return (event.getFaketstamp() == 0 && event.getMapctrl() != MapMarkerFactory.NO_MARKER);
    }

    public void addMarker(IdentifyTupple key) {
        Event event = realm.where(Event.class)
                .equalTo("id", key.getId())
                .equalTo("gid", key.getGid())
                .findFirst();

        addMarker(event);
    }

    private void addMarker(Event event) {
        MarkerOptions markerOptions = mapMarkerFactory.createMapMarker(getActivity(), event).getMarkerOptions();
        addMarker(event, markerOptions);
    }

    /**
     * Tags the marker with its id pair so onMarkerClick can tell which event was tapped, and
     * records it for removeMarker; without a map nothing is added.
     */
    private void addMarker(Event event, MarkerOptions markerOptions) {
        if (googleMap != null) {
            Marker marker = googleMap.addMarker(markerOptions);
            IdentifyTupple identifyTupple = new IdentifyTupple(event.getId(), event.getGid());
            marker.setTag(identifyTupple);
            markers.put(identifyTupple, marker);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // The callback is removed first; otherwise the one set in manageBottomBehavior would
        // expand the sheet again as soon as it hides.
        behavior.setBottomSheetCallback(null);
        hideBottomSheet();
    }

    @OnClick(R.id.dropdown_icon)
    public void closeSheet() {
        behavior.setBottomSheetCallback(null);
        hideBottomSheet();
    }

    @OnClick(R.id.first)
    public void openDialog() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Uses the ids of the event last shown in the sheet, and shows the dialog as a child of
        // this fragment.
        DialogFragment newFragment = DialogFragmentView.newInstance(eventId, eventGid);
        newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog);
        newFragment.show(ft, "dialog");
    }

    public void zoomToPosition(double lat, double lng, float zoom) {
        LatLng latLng = new LatLng(lat, lng);
        // Needs onMapReady to have run, since googleMap is null before that.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }

    /**
     * The returned RxJava action ignores the categories it receives and redraws markers for the
     * currently selected day.
     */
    public Action1<RealmResults<Category>> getRefreshMapAction() {
        return new Action1<RealmResults<Category>>() {
            @Override
            public void call(RealmResults<Category> categories) {
                updateMapForDay(PartyMap.getInstance().getSelectedDay());
            }
        };
    }

    private void manageBottomBehavior(int id, int gid) {
        manageBottomBehavior(new IdentifyTupple(id, gid));
    }

    /**
     * Keeps the event's ids for openDialog, moves the sheet to its peek height, reads the event
     * from Realm, installs a callback that stops the sheet staying hidden, and fills the views on
     * the UI thread.
     */
    private void manageBottomBehavior(IdentifyTupple tag) {
        eventId = tag.getId();
        eventGid = tag.getGid();
        if (getView() != null) {
            final View v = getView().findViewById(R.id.bottom_sheet);
            v.requestLayout();
            hideBottomSheet();
            // hideBottomSheet has just set STATE_HIDDEN, so this collapses the sheet to its peek
            // height.
            if (behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                showBottomSheet();
            }
            final Event e = realm.where(Event.class)
                    .equalTo("id", eventId)
                    .equalTo("gid", eventGid)
                    .findFirst();

            // While this callback is set, any attempt to hide the sheet becomes a full expand;
            // only onMapClick and closeSheet clear it before hiding.
            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });

            // If no event matches the ids, the views keep what the previous event put there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bottomSheet.requestLayout();
                    if (e != null) {
                        inflateBottomSheet(e);
                    }
                }
            });
        }
    }

    private void inflateBottomSheet(Event event) {
        // datainfo is rendered as HTML through Utils.fromHtml; name and category go in as plain
        // text in spannable buffers.
        title.setText(Utils.fromHtml(event.getDatainfo()));
        placeName.setText(event.getName(), TextView.BufferType.SPANNABLE);
        category.setText(event.getCategory(), TextView.BufferType.SPANNABLE);
        Date date;

        // Timestamps are seconds since the epoch, and faketstamp wins when non-zero. The time shows
        // as HH:mm in the device time zone.
        if (event.getFaketstamp() == 0) {
            date = new Date(event.getDatetstamp() * 1000);
        } else {
            date = new Date(event.getFaketstamp() * 1000);
        }

        // E.g. a stamp of 3600 becomes 3,600,000 ms and shows as 01:00 when the device zone is
        // UTC.
        SimpleDateFormat spfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String timeString = spfTime.format(date);
        time.setText(timeString);
        Picasso.with(getActivity()).load(event.getAvatar()).into(placeLogo);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        manageBottomBehavior((IdentifyTupple) marker.getTag());
        selectedMarker = marker;
        // Returning true consumes the click, so the map's default marker behaviour, such as
        // opening an info window, does not run.
        return true;
    }

    public void removeMarker(IdentifyTupple key) {
        Marker marker = markers.get(key);
        if (marker != null) {
            marker.remove();
            markers.remove(key);
        }
    }

    private ArrayList<String> getCurrentFilters() {
        ArrayList<String> filters = new ArrayList<>();

        // Opens the Realm here if onStart has not done so yet, because updateMapForDay is public
        // and may run earlier.
        realm = getRealmInstance();

        if (realm != null) {
            RealmResults<Category> realmCategories = realm.where(Category.class)
                    .equalTo("isSelectedForFilter", true)
                    .findAll();

            for (Category c : realmCategories) {
                // Category rows are per day, so one name can appear several times; each is kept
                // once, so addEventsForADay neither repeats queries nor adds events twice.
                if (!filters.contains(c.getName())) {
                    filters.add(c.getName());
                }
            }
        }
        return filters;
    }
}
