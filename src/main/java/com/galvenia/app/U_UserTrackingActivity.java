/*
 * Keeps a live view of the workers on the signed-in customer's accepted bookings. One listener on
 * those bookings produces a list of worker ids without duplicates. updateTrackedWorkers reconciles
 * that list with workerListeners and itemsByWorker, opening a listener on each new worker's user
 * document and closing the listeners of workers who have dropped out. Each worker listener
 * rewrites its row and distance, and refreshList rebuilds the adapter's shared list. A tapped row
 * becomes shownOnMap and is redrawn as that worker moves. MapView lifecycle calls are forwarded by
 * hand, and onDestroy removes every listener.
 */
package com.galvenia.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Live view of the workers of the customer's accepted bookings: status, last fix, distance from
 * the customer, and one chosen worker shown on the map.
 */
public class U_UserTrackingActivity extends BaseActivity {

    private static final String TAG = "U_UserTracking";

    /**
     * One tracked worker. lat and lng are 0.0 while unknown; timestamp is the worker's last fix in
     * ms, 0 when absent.
     */
    public static class BookingUserItem {
        public String name, type, phone, distanceText;
        public boolean online;
        public long timestamp;
        /**
         * Because 0.0 means "unknown", distanceTo and the map code treat a coordinate of exactly
         * zero as missing.
         */
        public double lat, lng;
    }

    private RecyclerView rvTrackedWorkers;
    private TextView tvEmpty;
    private MapView mapView;
    private GoogleMap googleMap;
    private BookingUserAdapter adapter;

    /**
     * The adapter holds this same list instance, so refreshList clears and refills it instead of
     * replacing it.
     */
    private final List<BookingUserItem> workerList = new ArrayList<>();
    // workerId -> row, in booking order; one row per worker even with several bookings.
    private final Map<String, BookingUserItem> itemsByWorker = new LinkedHashMap<>();
    /**
     * Maps workerId to the listener on that worker's user document; updateTrackedWorkers keeps its
     * keys equal to the current worker ids.
     */
    private final Map<String, ListenerRegistration> workerListeners = new HashMap<>();
    private ListenerRegistration bookingsListener;

    private FirebaseFirestore db;
    /**
     * Null until the one-time last-location read succeeds, and distanceTo returns "-" while it is
     * null.
     */
    private Location customerLocation;
    // The worker shown on the map, followed as their location changes.
    private BookingUserItem shownOnMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_tracking);

        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        db = FirebaseFirestore.getInstance();

        rvTrackedWorkers = findViewById(R.id.rvTrackedWorkers);
        tvEmpty = findViewById(R.id.tvEmpty);
        mapView = findViewById(R.id.mapView);

        rvTrackedWorkers.setLayoutManager(new LinearLayoutManager(this));
        // this::showWorkerOnMap is the callback for a tapped row.
        adapter = new BookingUserAdapter(workerList, this::showWorkerOnMap);
        rvTrackedWorkers.setAdapter(adapter);

        // MapView needs its lifecycle forwarded, and onCreate must reach it before getMapAsync.
        mapView.onCreate(savedInstanceState);
        // The map can become ready after a row was already tapped, so this callback draws any
        // worker already waiting in shownOnMap.
        mapView.getMapAsync(map -> {
            googleMap = map;
            if (shownOnMap != null) drawWorker(shownOnMap);
        });

        BottomNavigationView bottomNav = findViewById(R.id.bottom_navigation);
        bottomNav.setSelectedItemId(R.id.nav_map);
        // Other items open their screen and return false, so map stays selected on return.
        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_map) {
                return true;
            } else if (id == R.id.nav_home) {
                Intent homeIntent = new Intent(this, UserHomeActivity.class);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(homeIntent);
                finish();
            } else if (id == R.id.nav_search) {
                startActivity(new Intent(this, U_SearchActivity.class));
            } else if (id == R.id.nav_history) {
                startActivity(new Intent(this, U_BookingHistoryActivity.class));
            }
            return false;
        });

        // These two run independently, and whichever finishes later supplies the distances. A late
        // customer fix recomputes every existing row, and each worker update computes its own
        // row's distance.
        loadCustomerLocation();
        listenToAcceptedBookings(uid);
    }

    /**
     * Without the location permission or a cached fix, distances stay "-".
     */
    private void loadCustomerLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                .addOnSuccessListener(location -> {
                    // A null fix leaves customerLocation null, so distances stay "-".
                    if (location == null) return;
                    customerLocation = location;
                    // Only rows that exist now are updated; workers added later get their distance
                    // from their own listener, which reads customerLocation.
                    for (BookingUserItem item : workerList) {
                        item.distanceText = distanceTo(item);
                    }
                    adapter.notifyDataSetChanged();
                })
                .addOnFailureListener(e -> Log.e(TAG, "Failed to get location", e));
    }

    private void listenToAcceptedBookings(String uid) {
        bookingsListener = db.collection("bookings")
                .whereEqualTo("userId", uid)
                .whereEqualTo("status", "accepted")
                .addSnapshotListener((snapshot, e) -> {
                    if (e != null) {
                        Log.e(TAG, "Failed to load bookings", e);
                        Toast.makeText(this, "Failed to load bookings: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Builds ids in snapshot order with repeats skipped. For example, accepted
                    // bookings with workers A, B, A give [A, B], so a worker with two bookings
                    // gets a single row.
                    List<String> workerIds = new ArrayList<>();
                    if (snapshot != null) {
                        for (DocumentSnapshot doc : snapshot.getDocuments()) {
                            String workerId = doc.getString("workerId");
                            if (workerId != null && !workerId.isEmpty() && !workerIds.contains(workerId)) {
                                workerIds.add(workerId);
                            }
                        }
                    }
                    updateTrackedWorkers(workerIds);
                });
        // Also registered with FirestoreListenerManager, the shared registry that the log-out path
        // clears.
        FirestoreListenerManager.register(bookingsListener);
    }

    /**
     * Keeps one live worker listener per worker of the current accepted bookings: new workers get
     * one, workers whose bookings are no longer accepted lose theirs.
     */
    private void updateTrackedWorkers(List<String> workerIds) {
        // Removes listeners for workers no longer in the list; the iterator's remove is used
        // because removing from the map directly while looping over it would throw.
        Iterator<Map.Entry<String, ListenerRegistration>> it = workerListeners.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ListenerRegistration> entry = it.next();
            if (!workerIds.contains(entry.getKey())) {
                entry.getValue().remove();
                it.remove();
            }
        }

        // A copy of the old rows, so a worker who is still present keeps their row, with its name,
        // position and distance, while itemsByWorker is rebuilt in the new order. For example, old
        // {A, B} and new [B, C] reuse B, create C with "-", and drop A.
        Map<String, BookingUserItem> previous = new HashMap<>(itemsByWorker);
        itemsByWorker.clear();
        for (String workerId : workerIds) {
            BookingUserItem item = previous.get(workerId);
            if (item == null) {
                item = new BookingUserItem();
                item.distanceText = "-";
            }
            itemsByWorker.put(workerId, item);
            // Only new workers get a listener; a kept worker's existing listener keeps writing
            // into the row that was reused.
            if (!workerListeners.containsKey(workerId)) {
                listenToWorker(workerId);
            }
        }

        // If the worker on the map is no longer tracked, the marker is cleared and the map hidden,
        // so a stale position is never left showing.
        if (shownOnMap != null && !itemsByWorker.containsValue(shownOnMap)) {
            shownOnMap = null;
            if (googleMap != null) googleMap.clear();
            mapView.setVisibility(View.GONE);
        }

        refreshList();
    }

    private void listenToWorker(String workerId) {
        ListenerRegistration reg = db.collection("users").document(workerId)
                .addSnapshotListener((doc, e) -> {
                    if (e != null) {
                        Log.e(TAG, "Failed to read worker " + workerId, e);
                        return;
                    }
                    // The row is looked up when the event arrives rather than captured, because
                    // updateTrackedWorkers may have dropped it; null means the worker is no longer
                    // tracked.
                    BookingUserItem item = itemsByWorker.get(workerId);
                    if (item == null || doc == null || !doc.exists()) return;

                    String name = doc.getString("fullName");
                    item.name = name != null && !name.isEmpty() ? name : "Unknown";
                    item.type = doc.getString("type");
                    item.phone = doc.getString("phone");
                    // A missing online field counts as offline.
                    item.online = Boolean.TRUE.equals(doc.getBoolean("online"));
                    Long updatedAt = doc.getLong("locationUpdatedAt");
                    item.timestamp = updatedAt != null ? updatedAt : 0L;

                    // Reset first, so a document whose location is missing or malformed shows as
                    // unknown instead of keeping the previous position.
                    item.lat = 0.0;
                    item.lng = 0.0;
                    Object location = doc.get("location");
                    if (location instanceof Map) {
                        Map<?, ?> loc = (Map<?, ?>) location;
                        // Whole numbers can come back as Long, so any Number is accepted.
                        if (loc.get("lat") instanceof Number) item.lat = ((Number) loc.get("lat")).doubleValue();
                        if (loc.get("lng") instanceof Number) item.lng = ((Number) loc.get("lng")).doubleValue();
                    }
                    item.distanceText = distanceTo(item);

                    // Every update of any worker rebuilds the whole list through refreshList.
                    refreshList();
                    // Only the worker on the map is redrawn, and only with a known position;
                    // otherwise the previous marker stays.
                    if (item == shownOnMap && item.lat != 0.0 && item.lng != 0.0) {
                        drawWorker(item);
                    }
                });
        workerListeners.put(workerId, reg);
        FirestoreListenerManager.register(reg);
    }

    private void refreshList() {
        workerList.clear();
        workerList.addAll(itemsByWorker.values());
        tvEmpty.setVisibility(workerList.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * "-" while either the customer's or the worker's position is unknown.
     */
    private String distanceTo(BookingUserItem item) {
        if (customerLocation == null || item.lat == 0.0 || item.lng == 0.0) return "-";
        float[] results = new float[1];
        Location.distanceBetween(customerLocation.getLatitude(), customerLocation.getLongitude(),
                item.lat, item.lng, results);
        // Worked values: 850.4 m gives "850 m away", and 2346 m gives "2.35 km away". The test
        // runs before rounding, so 999.6 m gives "1000 m away".
        float meters = results[0];
        if (meters < 1000) {
            return String.format(Locale.getDefault(), "%.0f m away", meters);
        }
        return String.format(Locale.getDefault(), "%.2f km away", meters / 1000f);
    }

    /**
     * Called by the adapter only for a worker with non-zero coordinates.
     */
    private void showWorkerOnMap(BookingUserItem item) {
        // Set even before the map is ready, so the getMapAsync callback and later worker updates
        // know which worker to draw.
        shownOnMap = item;
        mapView.setVisibility(View.VISIBLE);
        // Before the map is ready, getMapAsync's callback draws the worker instead.
        if (googleMap != null) drawWorker(item);
    }

    private void drawWorker(BookingUserItem item) {
        LatLng latLng = new LatLng(item.lat, item.lng);
        // Clearing first leaves a single marker on the map, for the worker drawn most recently.
        googleMap.clear();
        googleMap.addMarker(new MarkerOptions().position(latLng).title(item.name));
        // Jumps straight to the worker without animation, at zoom 15.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
    }

    @Override
    protected void onPause() {
        // Forwarded before super.onPause, mirroring onResume, which forwards after super.onResume.
        if (mapView != null) mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (bookingsListener != null) {
            bookingsListener.remove();
            bookingsListener = null;
        }
        // Removes every worker listener so that none fires into this destroyed screen's rows or
        // views.
        for (ListenerRegistration reg : workerListeners.values()) {
            reg.remove();
        }
        workerListeners.clear();
        // The null check covers the early return in onCreate, where the map view is never looked
        // up.
        if (mapView != null) mapView.onDestroy();
        super.onDestroy();
    }
}
