/*
 * Stand-in for Google Maps' Marker (a map renderer): a marker that the map keeps.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    private final List<Marker> map;
    private final MarkerOptions options;
    private Object tag;

    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        map.remove(this);
    }
}
