// Stand-in for com.google.android.gms.location.LocationSettingsRequest (Google Play services
// location).
package com.google.android.gms.location;

/**
 * The argument of a SettingsClient check. The stand-in check only asks whether a location
 * provider is on, so the requests added are not kept.
 */
public final class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    /** Takes the location requests the settings should satisfy. */
    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
