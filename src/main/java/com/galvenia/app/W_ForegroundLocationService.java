/*
 * Runs as a location-type foreground service that requests high-accuracy fixes about every five
 * seconds and writes each fix's latitude, longitude and time into the signed-in user's document.
 * onStartCommand checks the fine-location permission, posts the ongoing notification, resolves the
 * uid, and only on the first start builds userRef and the callback. saveLocation then runs on the
 * main thread for every fix. A non-null locationCallback marks that updates are already requested,
 * and onDestroy removes them; every start returns START_NOT_STICKY.
 */
package com.galvenia.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

/**
 * Foreground service that keeps writing the worker's position to users/{uid} while the worker
 * views a route in W_DirectionActivity, which starts and stops it.
 */
public class W_ForegroundLocationService extends Service {

    private static final String TAG = "W_ForegroundLocation";
    private static final String CHANNEL_ID = "location_tracking";
    /**
     * startForeground needs a non-zero id; reusing the same id on repeat starts replaces the one
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Created on the first successful start; both stay null if the service stops at the permission
     * or uid check.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private DocumentReference userRef;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground is not allowed for a location service without the permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "No location permission, stopping");
            // Stops before startForeground, since the location type cannot be started without the
            // permission.
            stopSelf();
            return START_NOT_STICKY;
        }

        // Every startForegroundService call must be answered with startForeground, also when the
        // service is already running.
        createNotificationChannel();
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.galvenia)
                .setContentTitle("Sharing your location")
                .setContentText("Your location is shared with the customer while you view the route")
                .setOngoing(true)
                .build();
        // The three-argument form that names the location type exists from API 29; older versions
        // take the type from the manifest alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        String uid = FirebaseAuth.getInstance().getUid();
        // Checked after startForeground so the foreground promise is already kept when the service
        // stops itself here.
        if (uid == null) {
            Log.w(TAG, "No signed-in user, stopping");
            stopSelf();
            return START_NOT_STICKY;
        }

        // A second start while running keeps the one request already made.
        if (locationCallback == null) {
            userRef = FirebaseFirestore.getInstance().collection("users").document(uid);
            startLocationUpdates();
        }
        // START_NOT_STICKY: if the system kills the service it is not recreated, and tracking
        // resumes only when W_DirectionActivity starts it again.
        return START_NOT_STICKY;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Location Tracking", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(channel);
        }
    }

    @SuppressLint("MissingPermission") // checked in onStartCommand
    private void startLocationUpdates() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                // One result can carry several batched fixes; each becomes its own Firestore
                // update.
                for (Location location : locationResult.getLocations()) {
                    saveLocation(location);
                }
            }
        };
        // 5000 ms is the requested interval; the provider may deliver fixes faster or slower than
        // that.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000).build();
        // The main looper delivers onLocationResult on the main thread.
        fusedLocationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
    }

    /**
     * update, unlike set, fails when the document does not exist; that failure is only logged.
     * getTime is the fix time in epoch milliseconds, not the time of the write.
     */
    private void saveLocation(Location location) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        // Dotted paths keep the location map's shape ({lat, lng}) that the rest of the app reads.
        userRef.update("location.lat", lat, "location.lng", lng,
                        "locationUpdatedAt", location.getTime())
                .addOnSuccessListener(aVoid -> Log.d(TAG, "Location saved: " + lat + ", " + lng))
                .addOnFailureListener(e -> Log.e(TAG, "Failed to save location", e));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards the case where the service is destroyed after stopping early, before
        // startLocationUpdates ever ran.
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound, so no binder is offered.
        return null;
    }
}
