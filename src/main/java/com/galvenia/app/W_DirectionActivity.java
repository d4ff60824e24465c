/*
 * Shows a signed-in worker the bookings they have accepted and, once one is tapped, tracks the
 * worker's position live on a map with a driving route to that customer. onCreate wires the views,
 * then fetchApiKeys reads keys from Firestore and, whatever the outcome, starts the bookings
 * listener, which refills bookingList and the adapter on each snapshot. A tapped booking goes
 * through the permission and location-settings checks in onViewMapClicked. It then copies its
 * coordinates into userLat/userLng and starts a foreground location service plus fused location
 * updates. Each fix redraws the markers, distance label and route. A connectivity receiver drives
 * an online/offline banner, and leaving the screen stops tracking.
 */
package com.galvenia.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class W_DirectionActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Set from Firestore in fetchApiKeys; can become null there when the document lacks the field.
     */
    private String directionsApiKey = "";
    private String googleMapsKey = "";
    /**
     * Default endpoint, replaced only by a non-empty directions_url from the configuration
     * document.
     */
    private String directionsUrl = "https://maps.googleapis.com/maps/api/directions/json";
    /**
     * True only when both keys arrived non-empty, and fetchRouteFromGoogle checks it first. A null
     * directionsApiKey therefore never reaches isEmpty().
     */
    private boolean apiKeysLoaded = false;

    private ConstraintLayout rootLayout;
    private LinearLayout customToolbar;
    private ImageView btnBack;
    private TextView toolbarTitle;
    private LinearLayout layoutOfflineBanner;
    private TextView tvOfflineStatus;
    private ProgressBar progressBar;
    private TextView emptyText;
    private MaterialCardView bookingsCard;
    private TextView labelBookings;
    private RecyclerView recyclerUserTracking;
    private View divider;
    private LinearLayout liveTrackingHeader;
    private TextView txtLiveTracking;
    private ImageView txtToggleMap;
    private MapView mapView;
    private MaterialCardView bottomLayout;
    private TextView distanceText;
    private MaterialButton btnStartNavigation;
    private MaterialButton btnOpenGoogleMap;

    private FusedLocationProviderClient fusedLocationClient;
    private GoogleMap googleMap;
    private OkHttpClient httpClient;
    private String workerId;
    private final List<Accepted> bookingList = new ArrayList<>();
    private AcceptedAdapter acceptedAdapter;
    private ListenerRegistration bookingListener;
    /**
     * Zero means no fix or no coordinates yet. openGoogleMaps and the navigation button treat a
     * zero in any coordinate as missing data.
     */
    private double workerLat = 0, workerLng = 0;
    private double userLat = 0, userLng = 0;
    /**
     * Tells onResume whether updates must be restarted. startWorkerLocationUpdates sets it and
     * stopWorkerLocationUpdates clears it.
     */
    private boolean isLocationUpdatesRunning = false;
    /**
     * Set by the start-navigation button; nothing in this class sets it back to false, so every
     * later fix moves the camera to follow the worker.
     */
    private boolean isNavigating = false;
    private boolean isMapExpanded = false;
    private LocationCallback locationCallback;
    private String currentBookingId;
    // The booking tapped while the location permission was being asked for.
    private Accepted pendingBooking;
    private String selectedUserName = "User";
    /**
     * Null until the first connectivity check, so that first check always shows the banner; after
     * that, only a change of state does.
     */
    private Boolean wasOnline = null;

    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        // On a denied request pendingBooking is left set. A later granted request,
                        // even one from startWorkerLocationUpdates, still opens that booking.
                        if (isGranted) {
                            // A grant asked for by a booking tap opens that booking.
                            if (pendingBooking != null) onViewMapClicked(pendingBooking);
                            else startWorkerLocationUpdates();
                        } else {
                            Toast.makeText(this, "Location permission is required to show map", Toast.LENGTH_SHORT).show();
                            showLocationPermissionAlert();
                        }
                    });

    /**
     * Fires on each connectivity broadcast. checkConnectivity itself drops repeats of the same
     * state.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkConnectivity();
        }
    };

    /**
     * One accepted booking as read from a snapshot, with missing text fields already defaulted and
     * missing coordinates set to 0.
     */
    public static class Accepted {
        public final String id, userId, username, phone, price;
        public final double userLat, userLng;
        public Accepted(String id, String userId, String username, String phone, String price, double userLat, double userLng) {
            this.id = id; this.userId = userId; this.username = username; this.phone = phone; this.price = price; this.userLat = userLat; this.userLng = userLng;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direction);
        initViews();
        setupClickListeners();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        httpClient = new OkHttpClient();
        workerId = FirebaseAuth.getInstance().getUid();
        // No signed-in user means no worker id to filter bookings by, so the screen sends the user
        // to log in and stops here. The map, receiver and listener are then never set up.
        if (workerId == null) {
            Toast.makeText(this, "Session expired. Please log in again.", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        recyclerUserTracking.setLayoutManager(new LinearLayoutManager(this));
        acceptedAdapter = new AcceptedAdapter(bookingList, this::onViewMapClicked);
        recyclerUserTracking.setAdapter(acceptedAdapter);
        // MapView needs its lifecycle calls forwarded by hand. onCreate must come before
        // getMapAsync, and onResume, onPause, onDestroy and onLowMemory are forwarded further
        // down.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        // Bookings load from inside this call's callbacks, not here, so the list waits for the
        // configuration read to finish.
        fetchApiKeys();

        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        checkConnectivity();
    }

    /**
     * Every branch, whether success, missing document, incomplete keys or failure, ends in
     * loadAcceptedBookings. The list therefore always appears, and only route drawing depends on
     * apiKeysLoaded.
     */
    private void fetchApiKeys() {
        FirebaseFirestore.getInstance().collection("apis")
                .document("production")
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        directionsApiKey = documentSnapshot.getString("directions_api_key");
                        googleMapsKey = documentSnapshot.getString("google_maps_key");
                        String customDirectionsUrl = documentSnapshot.getString("directions_url");
                        // A null or empty value keeps the default URL.
                        if (customDirectionsUrl != null && !customDirectionsUrl.isEmpty()) directionsUrl = customDirectionsUrl;

                        if (directionsApiKey != null && !directionsApiKey.isEmpty() &&
                                googleMapsKey != null && !googleMapsKey.isEmpty()) {
                            apiKeysLoaded = true;
                            if (mapView != null) {
                                try {
                                    MapsInitializer.initialize(this);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            loadAcceptedBookings();
                        } else {
                            Toast.makeText(this, "API keys not configured properly", Toast.LENGTH_LONG).show();
                            loadAcceptedBookings();
                        }
                    } else {
                        Toast.makeText(this, "API configuration not found", Toast.LENGTH_LONG).show();
                        loadAcceptedBookings();
                    }
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(this, "Failed to load API keys: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    loadAcceptedBookings();
                });
    }

    private void initViews() {
        rootLayout = findViewById(R.id.rootLayout);
        customToolbar = findViewById(R.id.customToolbar);
        btnBack = findViewById(R.id.btnBack);
        toolbarTitle = findViewById(R.id.toolbarTitle);
        layoutOfflineBanner = findViewById(R.id.layoutOfflineBanner);
        tvOfflineStatus = findViewById(R.id.tvOfflineStatus);
        progressBar = findViewById(R.id.progressBar);
        emptyText = findViewById(R.id.emptyText);
        bookingsCard = findViewById(R.id.bookingsCard);
        labelBookings = findViewById(R.id.labelBookings);
        recyclerUserTracking = findViewById(R.id.recyclerUserTracking);
        divider = findViewById(R.id.divider);
        liveTrackingHeader = findViewById(R.id.liveTrackingHeader);
        txtLiveTracking = findViewById(R.id.txtLiveTracking);
        txtToggleMap = findViewById(R.id.txtToggleMap);
        mapView = findViewById(R.id.mapView);
        bottomLayout = findViewById(R.id.bottomLayout);
        distanceText = findViewById(R.id.distanceText);
        btnStartNavigation = findViewById(R.id.btnStartNavigation);
        btnOpenGoogleMap = findViewById(R.id.btnOpenGoogleMap);
        btnStartNavigation.setVisibility(View.GONE);
        btnOpenGoogleMap.setVisibility(View.GONE);
        layoutOfflineBanner.setVisibility(View.GONE);
    }

    private void setupClickListeners() {
        // Goes through onBackPressed so the override below also stops location tracking.
        btnBack.setOnClickListener(v -> {
            onBackPressed();
        });

        txtToggleMap.setOnClickListener(v -> toggleMapSize());

        // Only turns on camera following; the location callback tilts and rotates the camera on
        // the next fix. The zoom here gives an immediate move when a fix already exists.
        btnStartNavigation.setOnClickListener(v -> {
            isNavigating = true;
            Toast.makeText(this, "Navigation started \ud83d\ude97", Toast.LENGTH_SHORT).show();
            if (googleMap != null && workerLat != 0 && workerLng != 0) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(workerLat, workerLng))
                        .zoom(17)
                        .build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        });

        btnOpenGoogleMap.setOnClickListener(v -> openGoogleMaps());
    }

    /**
     * Flips between a tall map and the normal layout by changing the map's ConstraintLayout
     * params.
     */
    private void toggleMapSize() {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mapView.getLayoutParams();
        if (!isMapExpanded) {

            // A height of 0 makes the view follow its constraints, so matchConstraintPercentHeight
            // 0.85 sizes the map to 85% of the parent's height.
            params.height = 0;
            params.matchConstraintPercentHeight = 0.85f;
            mapView.setLayoutParams(params);
            bookingsCard.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            txtToggleMap.setImageResource(R.drawable.collapse);
            txtToggleMap.setColorFilter(ContextCompat.getColor(this, android.R.color.holo_red_dark));
            isMapExpanded = true;
        } else {

            // Clearing the percent and restoring a fixed pixel height from resources puts the map
            // back at its default size.
            params.matchConstraintPercentHeight = 0f;
            params.height = (int) getResources().getDimension(R.dimen.map_default_height);
            mapView.setLayoutParams(params);
            bookingsCard.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            txtToggleMap.setImageResource(R.drawable.expand);
            txtToggleMap.setColorFilter(ContextCompat.getColor(this, android.R.color.holo_green_dark));
            isMapExpanded = false;
        }
        mapView.requestLayout();
    }

    /**
     * Called from every branch of fetchApiKeys. It always removes an earlier listener, so a
     * repeated call never leaves two listeners filling the same list.
     */
    private void loadAcceptedBookings() {
        progressBar.setVisibility(View.VISIBLE);
        if (bookingListener != null) bookingListener.remove();

        bookingListener = FirebaseFirestore.getInstance()
                .collection("bookings")
                .whereEqualTo("workerId", workerId)
                .whereEqualTo("status", "accepted")
                .addSnapshotListener((snapshot, error) -> {
                    // Each snapshot carries the full current result set, so the list is rebuilt
                    // from scratch rather than patched.
                    bookingList.clear();
                    if (error != null) {
                        Toast.makeText(this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                        return;
                    }
                    if (snapshot != null && !snapshot.isEmpty()) {
                        for (DocumentSnapshot doc : snapshot.getDocuments()) {

                            String showMap = doc.getString("showmap");
                            // Bookings flagged showmap "finish", in any letter case, stay accepted
                            // in Firestore but are left off this list.
                            if ("finish".equalsIgnoreCase(showMap)) {
                                continue;
                            }

                            String id = doc.getId();
                            String userId = doc.getString("userId");
                            String name = doc.getString("username");
                            if (name == null) name = "Unknown";
                            String phone = doc.getString("phone");
                            if (phone == null) phone = "";
                            String price = doc.getString("price");
                            if (price == null) price = "0";
                            // Missing coordinates become 0, which openGoogleMaps later reports as
                            // unavailable location data.
                            Double latDb = doc.getDouble("userLat");
                            Double lngDb = doc.getDouble("userLng");
                            double ulat = (latDb != null) ? latDb : 0;
                            double ulng = (lngDb != null) ? lngDb : 0;
                            bookingList.add(new Accepted(id, userId, name, phone, price, ulat, ulng));
                        }
                    }
                    emptyText.setVisibility(bookingList.isEmpty() ? View.VISIBLE : View.GONE);
                    acceptedAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                });
    }

    /**
     * Without the fine-location permission this only asks for it and returns. The booking is
     * selected once the permission is granted.
     */
    private void onViewMapClicked(Accepted booking) {

        // Without the permission, the booking is parked in pendingBooking and the launcher's grant
        // callback calls this method again with it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            pendingBooking = booking;
            requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            return;
        }
        pendingBooking = null;

        // With location services off, the booking is not selected and nothing is started. The user
        // can tap it again after enabling them.
        if (!isLocationEnabled()) {
            showLocationEnableAlert();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        // These fields are shared with the location callback, updateMapMarkers and openGoogleMaps.
        // Tapping another booking retargets tracking from the next fix.
        currentBookingId = booking.id;
        userLat = booking.userLat;
        userLng = booking.userLng;
        selectedUserName = booking.username;

        btnStartNavigation.setVisibility(View.VISIBLE);
        btnOpenGoogleMap.setVisibility(View.VISIBLE);

        Intent serviceIntent = new Intent(this, W_ForegroundLocationService.class);
        // From API 26 (O), startForegroundService is the call for starting a service meant to run
        // in the foreground. Older versions use plain startService.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }

        startWorkerLocationUpdates();
    }

    /**
     * True if either GPS or network location is switched on.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void showLocationEnableAlert() {
        new AlertDialog.Builder(this)
                .setTitle("Location Required")
                .setMessage("Please enable location services to view the map and navigate to the user.")
                .setPositiveButton("Enable", (dialog, which) -> {
                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showLocationPermissionAlert() {
        new AlertDialog.Builder(this)
                .setTitle("Location Permission Required")
                .setMessage("This feature requires location permission to work properly. Please grant location permission in app settings.")
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Also called from onResume and from the permission callback when no booking is pending.
     * Without the permission it only asks for it.
     */
    private void startWorkerLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            return;
        }

        // High-accuracy fixes are requested about every 2000 ms, and updates are never delivered
        // faster than every 1000 ms.
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2000).setMinUpdateIntervalMillis(1000).build();
        // Another tap replaces the running request instead of adding a second one.
        stopWorkerLocationUpdates();
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                // A result may batch several locations. Each one redraws and requests a route, so
                // the last location in the batch decides the final state.
                for (Location location : locationResult.getLocations()) {
                    workerLat = location.getLatitude();
                    workerLng = location.getLongitude();
                    updateMapMarkers();
                    // A new Directions request per fix. updateMapMarkers has just cleared the map,
                    // so the previous route line is gone until this response draws a new one.
                    fetchRouteFromGoogle(workerLat, workerLng, userLat, userLng);

                    if (isNavigating && googleMap != null) {
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(new LatLng(workerLat, workerLng))
                                .bearing(location.getBearing())
                                .tilt(60)
                                .zoom(17)
                                .build();
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                }
            }
        };
        // Callbacks run on the main looper, so the callback body can touch views and the map
        // directly.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, getMainLooper());
        isLocationUpdatesRunning = true;
    }

    private void updateMapMarkers() {
        if (googleMap == null) return;
        // clear() removes every marker and polyline, including any drawn route. Both markers are
        // redrawn here and the route comes back asynchronously.
        googleMap.clear();
        LatLng userPos = new LatLng(userLat, userLng);
        LatLng workerPos = new LatLng(workerLat, workerLng);

        googleMap.addMarker(new MarkerOptions()
                .position(userPos)
                .title(selectedUserName != null ? selectedUserName : "User")
                .icon(bitmapDescriptorFromVector(R.drawable.ic_map)));

        googleMap.addMarker(new MarkerOptions()
                .position(workerPos)
                .title("You")
                .icon(bitmapDescriptorFromVector(R.drawable.ic_navigation)));

        LatLngBounds bounds = new LatLngBounds.Builder().include(userPos).include(workerPos).build();
        // Fits both points with 150 px of padding around them. This camera move also runs while
        // navigating, before the follow camera in the location callback.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));

        float[] results = new float[1];
        // distanceBetween writes the straight-line distance in metres into results[0]. For
        // example, 1500 m divided by 1000 shows "Distance: 1.50 km".
        Location.distanceBetween(workerLat, workerLng, userLat, userLng, results);
        distanceText.setText(String.format(Locale.getDefault(), "Distance: %.2f km", results[0] / 1000));
        // Hides the spinner shown by onViewMapClicked once the first fix has been drawn.
        progressBar.setVisibility(View.GONE);
    }

    private void fetchRouteFromGoogle(double originLat, double originLng, double destLat, double destLng) {
        if (!apiKeysLoaded || directionsApiKey.isEmpty()) {
            Toast.makeText(this, "Directions API key not available", Toast.LENGTH_SHORT).show();
            return;
        }

        // Coordinates are appended as Java's default double text, and travel mode is fixed to
        // driving.
        String url = directionsUrl + "?origin=" + originLat + "," + originLng + "&destination=" + destLat + "," + destLng + "&mode=driving&key=" + directionsApiKey;
        Request request = new Request.Builder().url(url).build();

        // enqueue runs the callbacks on an OkHttp background thread. Every toast and map change
        // below is posted back with runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> Toast.makeText(W_DirectionActivity.this, "Failed to fetch route", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    runOnUiThread(() -> Toast.makeText(W_DirectionActivity.this, "Route response error", Toast.LENGTH_SHORT).show());
                    return;
                }

                // body().string() reads the whole body and closes the response. The error branch
                // above closes it explicitly instead.
                String responseData = response.body() != null ? response.body().string() : null;
                if (responseData == null) return;

                try {
                    JSONObject jsonObject = new JSONObject(responseData);
                    JSONArray routesArray = jsonObject.getJSONArray("routes");
                    if (routesArray.length() == 0) {
                        runOnUiThread(() -> Toast.makeText(W_DirectionActivity.this, "No route found", Toast.LENGTH_SHORT).show());
                        return;
                    }
                    // Only the first route's overview polyline is drawn. A missing key throws a
                    // JSON exception, which the catch below reports as a parse error.
                    String polyline = routesArray.getJSONObject(0).getJSONObject("overview_polyline").getString("points");
                    List<LatLng> points = decodePoly(polyline);
                    runOnUiThread(() -> {
                        if (googleMap != null) {
                            PolylineOptions polylineOptions = new PolylineOptions().addAll(points).color(0xFF0077CC).width(8f);
                            googleMap.addPolyline(polylineOptions);
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(W_DirectionActivity.this, "Error parsing route data", Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    // Decodes an encoded polyline string into a list of coordinates.
    private List<LatLng> decodePoly(String encoded) {
        // Each coordinate is a run of 5-bit chunks. A character's value minus 63 gives a chunk
        // whose 0x20 bit means more chunks follow, and lat and lng are deltas added to the
        // previous point.
        List<LatLng> poly = new ArrayList<>();
        int index = 0, len = encoded.length(), lat = 0, lng = 0;
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                // Chunks are least-significant first. For example, chunk 33 (0x21) contributes 1
                // and continues, and chunk 2 adds 2<<5 = 64, giving result 65.
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit is the sign. Odd 65 gives ~(65>>1) = ~32 = -33, and even 4 gives 2, so a
            // stored delta of -33 moves latitude by -0.00033 degrees.
            lat += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            // Values are in units of 1e-5 degrees, hence the division by 1E5.
            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }

    private void checkConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        boolean isConnected = netInfo != null && netInfo.isConnectedOrConnecting();
        // A repeated broadcast with an unchanged state leaves the banner alone.
        if (wasOnline != null && wasOnline == isConnected) return;
        wasOnline = isConnected;
        if (isConnected) {
            layoutOfflineBanner.setBackgroundColor(0xFF4CAF50);
            tvOfflineStatus.setText("You are online");
            layoutOfflineBanner.setVisibility(View.VISIBLE);
            // The online banner hides itself after 2000 ms, while the offline banner stays until
            // connectivity returns.
            layoutOfflineBanner.postDelayed(() -> layoutOfflineBanner.setVisibility(View.GONE), 2000);
        } else {
            layoutOfflineBanner.setBackgroundColor(0xFFFF3B30);
            tvOfflineStatus.setText("You are offline");
            layoutOfflineBanner.setVisibility(View.VISIBLE);
        }
    }

    private void openGoogleMaps() {
        // A zero in any coordinate counts as unknown, covering both a missing fix and a booking
        // saved without coordinates.
        if (workerLat == 0 || workerLng == 0 || userLat == 0 || userLng == 0) {
            Toast.makeText(this, "Location data not available", Toast.LENGTH_SHORT).show();
            return;
        }
        String uri = "http://maps.google.com/maps?saddr=" + workerLat + "," + workerLng + "&daddr=" + userLat + "," + userLng;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Restricting the intent to the Maps app package means resolveActivity returns null when
        // that app is absent, which leads to the toast instead of a crash.
        intent.setPackage("com.google.android.apps.maps");
        if (intent.resolveActivity(getPackageManager()) != null) startActivity(intent);
        else Toast.makeText(this, "Google Maps not installed", Toast.LENGTH_SHORT).show();
    }

    /**
     * Used by onDestroy and onBackPressed; stops both the in-activity updates and the foreground
     * service started in onViewMapClicked.
     */
    private void stopLocationServices() {
        stopWorkerLocationUpdates();
        Intent serviceIntent = new Intent(this, W_ForegroundLocationService.class);
        stopService(serviceIntent);
    }

    private void stopWorkerLocationUpdates() {
        // Before any booking is tapped there is no callback, so there is nothing to remove and the
        // running flag is left as it is.
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            isLocationUpdatesRunning = false;
        }
    }

    @Override
    public void onMapReady(@NonNull GoogleMap map) {
        // Until this runs, googleMap is null, and updateMapMarkers and the route callback skip
        // drawing.
        googleMap = map;
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        // The blue my-location layer is enabled only if permission was already granted when the
        // map became ready.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Rasterises a drawable at its intrinsic size into an ARGB bitmap, because marker icons take
     * bitmaps. A missing resource falls back to the default pin.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(this, vectorResId);
        if (vectorDrawable == null) return BitmapDescriptorFactory.defaultMarker();
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        vectorDrawable.draw(new Canvas(bitmap));
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // Restarts tracking only when a booking is selected and updates are not already running,
        // for example after onDestroy-free stops elsewhere.
        if (currentBookingId != null && !isLocationUpdatesRunning) {
            startWorkerLocationUpdates();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bookingListener != null) bookingListener.remove();
        stopLocationServices();
        mapView.onDestroy();
        // When onCreate returned early for a missing user, the receiver was never registered, and
        // unregisterReceiver throws IllegalArgumentException, which is ignored here.
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException ignored) {}
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the superclass handles back, so the updates and foreground service stop when
        // the user leaves this way.
        stopLocationServices();
    }
}
