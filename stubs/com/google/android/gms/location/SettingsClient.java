// Stand-in for com.google.android.gms.location.SettingsClient (Google Play services location),
// which needs the Google Play services app on the device.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Checks the device's location settings with LocationManager: they are satisfied when the GPS
 * or the network provider is enabled. Otherwise the task fails with an ApiException whose status
 * is SETTINGS_CHANGE_UNAVAILABLE: the stand-in offers no in-app dialog to resolve it, so callers
 * send the user to the system location settings.
 */
public class SettingsClient {

    private final LocationManager locationManager;

    SettingsClient(Context context) {
        // The application's manager: on a device every LocationManager reaches the one system
        // service, while under Robolectric each Context's manager keeps its own fixes.
        locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        return Tasks.forException(new ApiException(new Status(
                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, "Location services are turned off")));
    }
}
