// Stand-in for com.google.android.gms.location.LocationSettingsResponse (Google Play services
// location).
package com.google.android.gms.location;

/** The success result of a location settings check; the project reads nothing from it. */
public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
