// Stand-in for com.google.android.gms.location.LocationServices (Google Play services location),
// which needs the Google Play services app on the device.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;

/**
 * Entry point of the location stand-in: hands out clients that work on Android's own
 * LocationManager.
 */
public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
