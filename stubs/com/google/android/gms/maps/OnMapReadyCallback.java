// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps SDK).
package com.google.android.gms.maps;

/** Called once a MapView's GoogleMap can be used. */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
