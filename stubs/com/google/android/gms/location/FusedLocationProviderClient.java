// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Google Play services
// location), which needs the Google Play services app on the device.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Location client that hands every call on to Android's LocationManager: the last fix is the
 * newest one the GPS, network and fused providers know, and updates come from every enabled
 * provider, each fix delivered as a LocationResult. Missing permissions throw SecurityException
 * from LocationManager, as on a device.
 */
public class FusedLocationProviderClient {

    private static final String TAG = "FusedLocationClient";
    private static final String[] LAST_LOCATION_PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER};

    private final LocationManager locationManager;
    // One platform listener per registered callback (it is registered on every enabled provider).
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        // The application's manager: on a device every LocationManager reaches the one system
        // service, while under Robolectric each Context's manager keeps its own fixes.
        locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /** Completes with the newest last known fix of the GPS, network and fused providers, or null. */
    public Task<Location> getLastLocation() {
        Location newest = null;
        for (String provider : LAST_LOCATION_PROVIDERS) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return Tasks.forResult(newest);
    }

    /** Registers the callback on every enabled provider; a null looper means the main looper. */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        // A second request with the same callback replaces the first, as with the real client.
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            // Declared for devices below API 30, where these methods have no default body.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        Looper target = looper != null ? looper : Looper.getMainLooper();
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {
            // The passive provider repeats fixes of the other providers.
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
            locationManager.requestLocationUpdates(provider, request.getIntervalMillis(), 0, listener, target);
        }
        listeners.put(callback, listener);
        Log.d(TAG, "Location updates requested from " + providers);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
