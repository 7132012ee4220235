/*
 * Stand-in for Play services' ConnectionResult (Play services is a program on the device).
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
