// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps SDK).
package com.google.android.gms.maps.model;

/** A marker placed on a GoogleMap. */
public final class Marker {

    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** The icon the marker was added with, or null for the default marker. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
