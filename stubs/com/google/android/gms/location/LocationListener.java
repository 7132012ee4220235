/*
 * Stand-in for Play services' location listener (Play services is a program on the device).
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
