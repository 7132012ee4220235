/*
 * Stand-in for Google Maps' UiSettings (a map renderer): the stand-in map has no controls.
 */
package com.google.android.gms.maps;

public class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
