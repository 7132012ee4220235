/*
 * Stand-in for Google Maps' GoogleMap (a map renderer): it draws nothing, keeps its markers and
 * camera, and hands a user's taps on a marker or on the map to the app's listeners.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraUpdate camera;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** What the map shows: its markers and camera. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public CameraUpdate getCamera() {
        return camera;
    }

    /** A user's tap on a marker, or on the map away from the markers. */
    public void tapMarker(Marker marker) {
        markerClickListener.onMarkerClick(marker);
    }

    public void tapMap(LatLng latLng) {
        mapClickListener.onMapClick(latLng);
    }
}
