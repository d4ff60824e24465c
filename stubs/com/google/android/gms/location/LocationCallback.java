// Stand-in for com.google.android.gms.location.LocationCallback (Google Play services location).
package com.google.android.gms.location;

/** Receives the fixes of a location update request. */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
