// Stand-in for com.google.firebase.firestore.GeoPoint (Cloud Firestore's location value).
package com.google.firebase.firestore;

/**
 * A latitude/longitude pair stored as a field value; ordered by latitude, then longitude.
 */
public final class GeoPoint implements Comparable<GeoPoint> {

    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public int compareTo(GeoPoint other) {
        int c = Double.compare(latitude, other.latitude);
        return c != 0 ? c : Double.compare(longitude, other.longitude);
    }
}
