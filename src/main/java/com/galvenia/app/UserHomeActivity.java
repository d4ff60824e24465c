/*
 * Home screen for a signed-in customer: users with no Firebase session are sent to login, and
 * everyone else gets a custom toolbar, shortcut buttons, bottom navigation and a list of up to ten
 * work types read from Firestore by book_number, highest first. Alongside the UI, several
 * independent Firebase tasks run against the same users/{uid} document held in userRef: loading
 * the profile picture, checking that a full name exists, saving the messaging token and writing
 * the device's coordinates. Location and notification access each go through an explanation dialog
 * and a system prompt, and onRequestPermissionsResult routes the answers by request code. Service
 * cards turn Firestore names into localized labels for display and, when tapped, back into
 * Firestore keys through serviceKeyMap, so that map has to be filled before any card can be
 * clicked.
 */
package com.galvenia.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.WindowCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All state lives in instance fields set up in onCreate; onResume re-runs the two loaders so the
 * list and picture refresh whenever the user comes back to this screen.
 */
public class UserHomeActivity extends AppCompatActivity {

    /**
     * Log tag for general messages; the location code logs under its own tag "UserLocationUpdate",
     * so filter on both when debugging.
     */
    private static final String TAG = "UserHomeActivity";

    private FirebaseAuth mAuth;
    private FirebaseFirestore db;                  // Firestore reference
    /**
     * Assigned in onCreate only after the login check; every method that reads or writes the
     * user's document through it relies on onCreate having got that far.
     */
    private DocumentReference userRef;             // User document
    /**
     * Queried in loadTopServices and assigned at the same point as userRef, so loading services
     * before that assignment would dereference null.
     */
    private CollectionReference workTypeRef;       // WorkTypes collection

    private Toolbar toolbar;
    private ImageView ivProfile;
    /**
     * Cleared on every load result, success or failure, before new content is added, so repeated
     * loads never stack cards.
     */
    private LinearLayout servicesList;             // Dynamically load services here
    private BottomNavigationView bottomNavigationView;

    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Created once in setupLocationCallback and passed both to requestLocationUpdates and to
     * removeLocationUpdates; removal only matches this same instance, so it must not be replaced
     * while updates run.
     */
    private LocationCallback locationCallback;
    /**
     * Request codes let onRequestPermissionsResult tell the foreground prompt from the background
     * prompt; they must differ from each other and from NOTIFICATION_PERMISSION_REQUEST.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1001;
    private static final int BACKGROUND_PERMISSION_REQUEST = 1002;
    /**
     * True only after startLocationUpdates has registered the callback; stopLocationUpdates checks
     * it and skips removal when continuous updates were never started, which is the case whenever
     * getLastLocation returned a fix.
     */
    private boolean isLocationUpdating = false;

    private static final int NOTIFICATION_PERMISSION_REQUEST = 2001;

    // Service key mapping for translations
    private final Map<String, String> serviceKeyMap = new HashMap<>();

    /**
     * Wraps the base context with the saved language before anything else runs, so every getString
     * in this activity comes from that language's resources, including the labels stored in
     * serviceKeyMap and those returned by getLocalizedServiceName.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        String lang = LocaleHelper.getLanguage(newBase);
        Context context = LocaleHelper.setLocale(newBase, lang);
        super.attachBaseContext(context);
    }

    /**
     * The order matters: userRef, workTypeRef and serviceKeyMap are filled before any loader or
     * click handler that reads them, and the early return after the login redirect keeps the rest
     * of this method from running with no current user.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // === Edge-to-Edge Setup ===
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);  // Transparent status bar
        // Lets the layout draw under the status and navigation bars; the layout itself then has to
        // keep its content clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        setContentView(R.layout.activity_user_home);

        mAuth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Initialize location callback
        setupLocationCallback();

        // Without a signed-in user there is no uid for the users document, so the screen hands off
        // to login and finish() takes it off the back stack; the return stops onCreate before
        // getUid would be called on null.
        if (mAuth.getCurrentUser() == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // Initialize service key mapping
        initializeServiceKeyMap();

        // Non-null here because the null case returned above; this uid keys the users document
        // that every Firestore call in this screen works on.
        String uid = mAuth.getCurrentUser().getUid();
        userRef = db.collection("users").document(uid);
        workTypeRef = db.collection("workTypes");

        // === Setup Toolbar ===
        toolbar = findViewById(R.id.toolbar);
        servicesList = findViewById(R.id.servicesList);
        bottomNavigationView = findViewById(R.id.bottom_navigation);

        // setSupportActionBar has to come before getSupportActionBar, or the next call would get
        // null.
        setSupportActionBar(toolbar);

        // Hide default toolbar title
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Make toolbar content stretch edge to edge
        toolbar.setContentInsetsAbsolute(0, 0);

        // Inflate custom toolbar layout
        View customView = getLayoutInflater().inflate(R.layout.custom_toolbar_worker, null);
        // The custom layout is inflated with a null parent, so layout_ attributes on its root are
        // ignored and addView gives it the toolbar's default params.
        toolbar.addView(customView);

        ivProfile = customView.findViewById(R.id.ivProfile);
        // Each tap reads fresh data from Firestore in openUserAccount rather than reusing what
        // loadUserProfile fetched.
        ivProfile.setOnClickListener(v -> openUserAccount());

        // Load profile image
        loadUserProfile();

        // FCM Token + Notification channel
        checkNotificationPermissionWithDialog();
        // The notification dialog above and the location dialog from
        // checkAndRequestLocationPermission can both be open in the same pass, since neither waits
        // for the other.
        createNotificationChannel();
        saveUserFcmToken(uid);

        // Check location permission and get location
        checkAndRequestLocationPermission();

        // Book Now → View All Services
        Button btnBookNow = findViewById(R.id.bookNowButton);
        btnBookNow.setOnClickListener(v ->
                startActivity(new Intent(this, ViewAllServicesActivity.class)));

        // View All → Services Screen
        View tvViewAll = findViewById(R.id.button_viewall);
        tvViewAll.setOnClickListener(v ->
                startActivity(new Intent(this, ViewAllServicesActivity.class)));

        // Pay to Kaamwala
        View optionPayKaamwala = findViewById(R.id.optionPayKaamwala);
        optionPayKaamwala.setOnClickListener(v ->
                startActivity(new Intent(this, PayToKaamwalaActivity.class)));

        // Transaction History
        View optionTransactionHistory = findViewById(R.id.optionTransactionHistory);
        optionTransactionHistory.setOnClickListener(v ->
                startActivity(new Intent(this, U_UserTransactionsActivity.class)));

        // Refer and Earn

        View optionReferAndEarn = findViewById(R.id.refer);
        optionReferAndEarn.setOnClickListener(v ->
                startActivity(new Intent(this, ReferAndEarnActivity.class)));
        // === Bottom Nav Setup ===
        bottomNavigationView.setSelectedItemId(R.id.nav_home);
        // Returning true keeps Home highlighted; the other tabs return false, so the highlight
        // stays on Home while their screen is launched on top, and an unknown id launches nothing.
        bottomNavigationView.setOnItemSelectedListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.nav_home) return true;
            else if (itemId == R.id.nav_search)
                startActivity(new Intent(this, U_SearchActivity.class));
            else if (itemId == R.id.nav_map)
                startActivity(new Intent(this, U_UserTrackingActivity.class));
            else if (itemId == R.id.nav_history)
                startActivity(new Intent(this, U_BookingHistoryActivity.class));
            return false;
        });

        // Load top services
        loadTopServices();

        // Ensure user's data is complete
        checkUserFullName(uid);
    }

    // === Location Setup ===
    private void setupLocationCallback() {
        // One result can carry several locations; each one is written in turn, so Firestore ends
        // up with the last location in the batch.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    for (Location location : locationResult.getLocations()) {
                        updateUserLocationInFirestore(
                            location.getLatitude(), 
                            location.getLongitude()
                        );
                    }
                }
            }
        };
    }

    /**
     * Entry point of the location flow: if fine location is already granted it goes straight to
     * reading a position without asking for background access; otherwise the dialog leads to
     * requestLocationPermission and from there through onRequestPermissionsResult.
     */
    private void checkAndRequestLocationPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Show explanation dialog before requesting permission
            new AlertDialog.Builder(this)
                    .setTitle("Location Access Required")
                    .setMessage("Galvenia needs your location to find nearby workers and provide better service recommendations. Please allow location access.")
                    .setCancelable(false)
                    .setPositiveButton("Allow", (dialog, which) -> requestLocationPermission())
                    .setNegativeButton("Later", (dialog, which) -> {
                        // Choosing Later changes nothing for this session; nothing records the
                        // choice, so the dialog comes back on the next onCreate.
                        Toast.makeText(this, "You can enable location from settings later", Toast.LENGTH_LONG).show();
                    })
                    .show();
        } else {
            getCurrentLocationAndUpdate();
        }
    }

    /**
     * Tries the cached last fix first because it answers at once; when that task fails or returns
     * null, as it can when no fix has been cached yet, it falls back to continuous updates.
     */
    private void getCurrentLocationAndUpdate() {
        // Checked again here because this is also reached from the permission callbacks, including
        // the background-denied path, and the location calls below need the grant.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The listener is bound to the activity, so the task drops it once the activity stops and
        // a late result does not reach a stopped screen.
        fusedLocationClient.getLastLocation()
                .addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            Location location = task.getResult();
                            double lat = location.getLatitude();
                            double lng = location.getLongitude();
                            updateUserLocationInFirestore(lat, lng);
                            Log.d("UserLocationUpdate", "Initial location updated: " + lat + ", " + lng);
                        } else {
                            Log.e("UserLocationUpdate", "Failed to get initial location");
                            // Start location updates as fallback
                            startLocationUpdates();
                        }
                    }
                });
    }

    /**
     * Registers locationCallback for repeating fixes; they keep arriving, and keep writing to
     * Firestore, until stopLocationUpdates runs from onDestroy, including while this screen is in
     * the background.
     */
    private void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        LocationRequest locationRequest = LocationRequest.create();
        // Normal cadence is one fix every 30 000 ms, but fixes that other apps request can be
        // delivered as often as every 15 000 ms, so writes can come at up to twice the normal
        // rate.
        locationRequest.setInterval(30000); // 30 seconds
        locationRequest.setFastestInterval(15000); // 15 seconds
        // High accuracy favours GPS, which costs more battery than the balanced priorities.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        isLocationUpdating = true;
        Log.d("UserLocationUpdate", "Started location updates");
    }

    private void stopLocationUpdates() {
        if (isLocationUpdating) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            isLocationUpdating = false;
            Log.d("UserLocationUpdate", "Stopped location updates");
        }
    }

    /**
     * Patches only lat and lng inside the location map through dotted paths, leaving other keys in
     * that map and the rest of the document untouched; a Firestore update fails if the document
     * does not exist yet, and that failure is only logged.
     */
    private void updateUserLocationInFirestore(double lat, double lng) {
        String userId = mAuth.getCurrentUser().getUid();
        // A coordinate of exactly 0.0 on either axis counts as no fix, so a position such as lat
        // 0.0, lng 77.2 is not written.
        if (userId == null || lat == 0.0 || lng == 0.0) return;

        userRef.update("location.lat", lat, "location.lng", lng)
                .addOnSuccessListener(aVoid ->
                        Log.d("UserLocationUpdate", "User location updated in Firestore: " + lat + ", " + lng))
                .addOnFailureListener(e ->
                        Log.e("UserLocationUpdate", "Failed to update user location in Firestore: " + e.getMessage()));
    }

    // === Ensure User Full Name Exists ===
    private void checkUserFullName(String uid) {
        // Three outcomes send the user to UserDetailsActivity and finish this screen: a blank or
        // missing fullName (the only case that adds the fromHome extra), no users document, or a
        // failed read. Only a non-blank name lets Home stay.
        userRef
                .get()
                .addOnSuccessListener(document -> {
                    if (document.exists()) {
                        String name = document.getString("fullName");
                        // trim() makes a name of only spaces, such as "   ", count as missing.
                        if (name == null || name.trim().isEmpty()) {
                            Log.w(TAG, "Full name missing \u2014 redirecting...");
                            Intent intent = new Intent(this, UserDetailsActivity.class);
                            intent.putExtra("fromHome", true);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // If user document not found, redirect
                        startActivity(new Intent(this, UserDetailsActivity.class));
                        finish();
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Failed to load user data", e);
                    startActivity(new Intent(this, UserDetailsActivity.class));
                    finish();
                });
    }

    // Initialize service key mapping for proper translation
    private void initializeServiceKeyMap() {
        // Service names in the current locale (from string resources)
        serviceKeyMap.put(getString(R.string.plumber), "plumber");
        // Keys here are whatever the active language's resources return, so the map only fits the
        // language applied in attachBaseContext; HashMap.put replaces on a duplicate key, so if a
        // label equals a key put later in this method, the later put wins.
        serviceKeyMap.put(getString(R.string.electrician), "electrician");
        serviceKeyMap.put(getString(R.string.cleaner), "cleaner");
        serviceKeyMap.put(getString(R.string.carpenter), "carpenter");
        serviceKeyMap.put(getString(R.string.mason), "mason");
        serviceKeyMap.put(getString(R.string.mechanic), "mechanic");
        serviceKeyMap.put(getString(R.string.gardner), "gardner");
        serviceKeyMap.put(getString(R.string.ac_technician), "ac technician");
        serviceKeyMap.put(getString(R.string.welder), "welder");
        serviceKeyMap.put(getString(R.string.driver), "driver");
        serviceKeyMap.put(getString(R.string.cook), "cook");
        serviceKeyMap.put(getString(R.string.tailor), "tailor");
        serviceKeyMap.put(getString(R.string.beautician), "beautician");
        serviceKeyMap.put(getString(R.string.computer_repair), "computer repair");
        serviceKeyMap.put(getString(R.string.mobile_repair), "mobile repair");
        serviceKeyMap.put(getString(R.string.tv_repair), "tv repair");
        serviceKeyMap.put(getString(R.string.furniture_repair), "furniture repair");
        serviceKeyMap.put(getString(R.string.pest_control), "pest control");
        serviceKeyMap.put(getString(R.string.packer_mover), "packer mover");
        serviceKeyMap.put(getString(R.string.worker), "worker");
        serviceKeyMap.put(getString(R.string.photographer), "photographer");
        serviceKeyMap.put(getString(R.string.architect), "architect");
        serviceKeyMap.put(getString(R.string.farmer), "farmer");
        serviceKeyMap.put(getString(R.string.childcare), "childcare");
        serviceKeyMap.put(getString(R.string.security_guard), "security guard");
        // The resource is named teacher but the Firestore key is tutor; getLocalizedServiceName
        // uses the same pairing in reverse, so a tutor card shows this label and maps back to
        // tutor. The event resource pairs with event planner in the same way.
        serviceKeyMap.put(getString(R.string.teacher), "tutor");
        serviceKeyMap.put(getString(R.string.laundry), "laundry");
        serviceKeyMap.put(getString(R.string.housemaid), "housemaid");
        serviceKeyMap.put(getString(R.string.event), "event planner");
        serviceKeyMap.put(getString(R.string.yoga_trainer), "yoga trainer");
        serviceKeyMap.put(getString(R.string.interior_designer), "interior designer");
        serviceKeyMap.put(getString(R.string.cctv_installation), "cctv installation");
        serviceKeyMap.put(getString(R.string.driving_trainer), "driving trainer");
        serviceKeyMap.put(getString(R.string.fridge_technician), "fridge technician");
        serviceKeyMap.put(getString(R.string.painter), "painter");
        serviceKeyMap.put(getString(R.string.washing_machine_repair), "washing machine repair");

        // Hindi service names
        serviceKeyMap.put("\u092a\u094d\u0932\u0902\u092c\u0930", "plumber");
        // These fixed literals are matched exactly and apply whatever language is active;
        // findFirestoreKeyForService looks up the displayed label first, so a label equal to one
        // of these literals resolves here.
        serviceKeyMap.put("\u0907\u0932\u0947\u0915\u094d\u091f\u094d\u0930\u0940\u0936\u093f\u092f\u0928", "electrician");
        serviceKeyMap.put("\u0915\u094d\u0932\u0940\u0928\u0930", "cleaner");
        serviceKeyMap.put("\u092c\u0922\u093c\u0908", "carpenter");
        serviceKeyMap.put("\u0930\u093e\u091c \u092e\u093f\u0938\u094d\u0924\u094d\u0930\u0940", "mason");
        serviceKeyMap.put("\u092e\u0948\u0915\u0947\u0928\u093f\u0915", "mechanic");
        serviceKeyMap.put("\u092e\u093e\u0932\u0940", "gardner");
        serviceKeyMap.put("\u090f\u0938\u0940 \u091f\u0947\u0915\u094d\u0928\u0940\u0936\u093f\u092f\u0928", "ac technician");
        serviceKeyMap.put("\u0935\u0947\u0932\u094d\u0921\u0930", "welder");
        serviceKeyMap.put("\u0921\u094d\u0930\u093e\u0907\u0935\u0930", "driver");
        serviceKeyMap.put("\u0930\u0938\u094b\u0907\u092f\u093e", "cook");
        serviceKeyMap.put("\u0926\u0930\u094d\u091c\u0940", "tailor");
        serviceKeyMap.put("\u092c\u094d\u092f\u0942\u091f\u0940\u0936\u093f\u092f\u0928", "beautician");
        serviceKeyMap.put("\u0915\u0902\u092a\u094d\u092f\u0942\u091f\u0930 \u0930\u093f\u092a\u0947\u092f\u0930", "computer repair");
        serviceKeyMap.put("\u092e\u094b\u092c\u093e\u0907\u0932 \u0930\u093f\u092a\u0947\u092f\u0930", "mobile repair");
        serviceKeyMap.put("\u091f\u0940\u0935\u0940 \u0930\u093f\u092a\u0947\u092f\u0930", "tv repair");
        serviceKeyMap.put("\u092b\u0930\u094d\u0928\u0940\u091a\u0930 \u0930\u093f\u092a\u0947\u092f\u0930", "furniture repair");
        serviceKeyMap.put("\u092a\u0947\u0938\u094d\u091f \u0915\u0902\u091f\u094d\u0930\u094b\u0932", "pest control");
        serviceKeyMap.put("\u092a\u0948\u0915\u0930 \u092e\u0942\u0935\u0930", "packer mover");
        serviceKeyMap.put("\u092e\u091c\u093c\u0926\u0942\u0930", "worker");
        serviceKeyMap.put("\u092b\u094b\u091f\u094b\u0917\u094d\u0930\u093e\u092b\u0930", "photographer");
        serviceKeyMap.put("\u0935\u093e\u0938\u094d\u0924\u0941\u0915\u093e\u0930", "architect");
        serviceKeyMap.put("\u0915\u093f\u0938\u093e\u0928", "farmer");
        serviceKeyMap.put("\u092c\u091a\u094d\u091a\u094b\u0902 \u0915\u0940 \u0926\u0947\u0916\u092d\u093e\u0932", "childcare");
        serviceKeyMap.put("\u0938\u0941\u0930\u0915\u094d\u0937\u093e \u0917\u093e\u0930\u094d\u0921", "security guard");
        serviceKeyMap.put("\u091f\u094d\u092f\u0942\u091f\u0930 / \u0936\u093f\u0915\u094d\u0937\u0915", "tutor");
        serviceKeyMap.put("\u0915\u092a\u0921\u093c\u0947 \u0927\u094b\u0928\u0947 \u0915\u0940 \u0938\u0947\u0935\u093e", "laundry");
        serviceKeyMap.put("\u0928\u094c\u0915\u0930\u093e\u0928\u0940 / \u0918\u0930\u0947\u0932\u0942 \u0938\u0939\u093e\u092f\u0915", "housemaid");
        serviceKeyMap.put("\u0907\u0935\u0947\u0902\u091f \u092a\u094d\u0932\u093e\u0928\u0930", "event planner");
        serviceKeyMap.put("\u092f\u094b\u0917 \u092a\u094d\u0930\u0936\u093f\u0915\u094d\u0937\u0915 / \u092b\u093f\u091f\u0928\u0947\u0938 \u0915\u094b\u091a", "yoga trainer");
        serviceKeyMap.put("\u0907\u0902\u091f\u0940\u0930\u093f\u092f\u0930 \u0921\u093f\u091c\u093c\u093e\u0907\u0928\u0930", "interior designer");
        serviceKeyMap.put("\u0938\u0940\u0938\u0940\u091f\u0940\u0935\u0940", "cctv installation");
        serviceKeyMap.put("\u0921\u094d\u0930\u093e\u0907\u0935\u093f\u0902\u0917 \u091f\u094d\u0930\u0947\u0928\u0930", "driving trainer");
        serviceKeyMap.put("\u092b\u094d\u0930\u093f\u091c \u0924\u0915\u0928\u0940\u0936\u093f\u092f\u0928", "fridge technician");
        serviceKeyMap.put("\u0935\u0949\u0936\u093f\u0902\u0917 \u092e\u0936\u0940\u0928 \u092e\u0930\u092e\u094d\u092e\u0924", "washing machine repair");
        
        // Add lowercase versions for easier matching
        serviceKeyMap.put("plumber", "plumber");
        // Identity entries let a raw Firestore name that is already a lowercase key, such as
        // "washing machine repair", resolve in the second lookup of findFirestoreKeyForService;
        // "Plumber" with a capital misses here because HashMap lookups are case-sensitive.
        serviceKeyMap.put("electrician", "electrician");
        serviceKeyMap.put("cleaner", "cleaner");
        serviceKeyMap.put("carpenter", "carpenter");
        serviceKeyMap.put("mason", "mason");
        serviceKeyMap.put("mechanic", "mechanic");
        serviceKeyMap.put("gardner", "gardner");
        serviceKeyMap.put("ac technician", "ac technician");
        serviceKeyMap.put("welder", "welder");
        serviceKeyMap.put("driver", "driver");
        serviceKeyMap.put("cook", "cook");
        serviceKeyMap.put("tailor", "tailor");
        serviceKeyMap.put("beautician", "beautician");
        serviceKeyMap.put("computer repair", "computer repair");
        serviceKeyMap.put("mobile repair", "mobile repair");
        serviceKeyMap.put("tv repair", "tv repair");
        serviceKeyMap.put("furniture repair", "furniture repair");
        serviceKeyMap.put("pest control", "pest control");
        serviceKeyMap.put("packer mover", "packer mover");
        serviceKeyMap.put("worker", "worker");
        serviceKeyMap.put("photographer", "photographer");
        serviceKeyMap.put("architect", "architect");
        serviceKeyMap.put("farmer", "farmer");
        serviceKeyMap.put("childcare", "childcare");
        serviceKeyMap.put("security guard", "security guard");
        serviceKeyMap.put("tutor", "tutor");
        serviceKeyMap.put("laundry", "laundry");
        serviceKeyMap.put("housemaid", "housemaid");
        serviceKeyMap.put("event planner", "event planner");
        serviceKeyMap.put("yoga trainer", "yoga trainer");
        serviceKeyMap.put("interior designer", "interior designer");
        serviceKeyMap.put("cctv installation", "cctv installation");
        serviceKeyMap.put("driving trainer", "driving trainer");
        serviceKeyMap.put("fridge technician", "fridge technician");
        serviceKeyMap.put("painter", "painter");
        serviceKeyMap.put("washing machine repair", "washing machine repair");
    }

    // === Load User Profile Image ===
    private void loadUserProfile() {
        // Builds its own reference from the uid instead of using userRef and reads the whole users
        // document just for profileImage; when the document does not exist the picture is left as
        // it was.
        String uid = mAuth.getCurrentUser().getUid();

        db.collection("users").document(uid)
                .get()
                .addOnSuccessListener(document -> {
                    if (document.exists()) {
                        String profileUrl = document.getString("profileImage");
                        // Null and empty both show the bundled avatar; otherwise Glide shows the
                        // avatar while loading and again if the URL fails, crops the image to a
                        // circle, and ties the request to this activity's lifecycle.
                        if (profileUrl != null && !profileUrl.isEmpty()) {
                            Glide.with(this)
                                    .load(profileUrl)
                                    .circleCrop()
                                    .placeholder(R.drawable.avtar)
                                    .error(R.drawable.avtar)
                                    .into(ivProfile);
                        } else {
                            ivProfile.setImageResource(R.drawable.avtar);
                        }
                    }
                })
                .addOnFailureListener(e -> {
                    e.printStackTrace();
                    ivProfile.setImageResource(R.drawable.avtar);
                });
    }

    // === Open Account Screen ===
    private void openUserAccount() {
        // Reads the document again on each tap and passes name and phone as extras; contains()
        // picks the default only when a field is absent, so a field stored as null is passed on as
        // null.
        userRef.get()
                .addOnSuccessListener(document -> {
                    if (document.exists()) {
                        String fullName = document.contains("fullName")
                                ? document.getString("fullName")
                                : "Unknown User";
                        String phone = document.contains("phone")
                                ? document.getString("phone")
                                : "N/A";

                        Intent intent = new Intent(UserHomeActivity.this, UserAccountActivity.class);
                        intent.putExtra("fullName", fullName);
                        intent.putExtra("phone", phone);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, "User data not found", Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnFailureListener(e ->
                        Toast.makeText(this, "Failed to fetch user info", Toast.LENGTH_SHORT).show());
    }

    // === Location Permission ===
    private void requestLocationPermission() {
        // When fine location is already granted, for example through Settings while the
        // explanation dialog was open, it skips to the background step; otherwise the system
        // prompt answers through onRequestPermissionsResult with LOCATION_PERMISSION_REQUEST.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST);
        } else {
            requestBackgroundLocationPermission();
        }
    }

    private void requestBackgroundLocationPermission() {
        // Background location is a separate runtime permission only from Android 10 (API 29);
        // below that the fine-location grant is enough and the flow goes straight to reading a
        // position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Asked in its own request after foreground access is granted; the answer comes
                // back with BACKGROUND_PERMISSION_REQUEST.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        BACKGROUND_PERMISSION_REQUEST);
            } else {
                getCurrentLocationAndUpdate();
            }
        } else {
            getCurrentLocationAndUpdate();
        }
    }

    /**
     * Routes each system prompt's answer by request code; only grantResults[0] is read because
     * each request here asks for one permission, and an empty array, as delivered when a prompt is
     * interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestBackgroundLocationPermission();
            } else {
                Toast.makeText(this, "Location permission denied. Some features may not work properly.", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == BACKGROUND_PERMISSION_REQUEST) {
            // Both answers read a position, because foreground access is already granted when this
            // prompt appears; a denial only adds the message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getCurrentLocationAndUpdate();
            } else {
                // Background permission denied; continue with foreground location
                getCurrentLocationAndUpdate();
                Toast.makeText(this, "Background location denied. Location updates will work when app is in use.", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Notification permission granted", Toast.LENGTH_SHORT).show();
            } else {
                // With type "Notifications" the dialog reads "Please enable notifications
                // permission in Settings to continue."
                showPermissionSettingsDialog("Notifications");
            }
        }
    }

    // === Services ===
    private void loadTopServices() {
        // Don't add hardcoded services - rely only on Firestore
        workTypeRef.orderBy("book_number", Query.Direction.DESCENDING)
                .limit(10)
                .get()
                .addOnSuccessListener(querySnapshot -> {
                    // Firestore leaves out documents that lack the ordered field, so a work type
                    // with no book_number never appears here. onCreate and the first onResume both
                    // start this query; each handler clears servicesList before adding, so the
                    // result that arrives last defines the list and cards never double up.
                    Log.d(TAG, "Loaded " + querySnapshot.size() + " services");
                    
                    // Clear existing views
                    servicesList.removeAllViews();
                    
                    // Convert to list for easier handling
                    List<QueryDocumentSnapshot> services = new ArrayList<>();
                    for (QueryDocumentSnapshot document : querySnapshot) {
                        services.add(document);
                    }
                    
                    // Check if we have any services
                    if (services.isEmpty()) {
                        // An empty result leaves the cleared list with a single message instead of
                        // cards.
                        showNoServicesMessage();
                        return;
                    }
                    
                    // Add only Firestore services (no hardcoded defaults)
                    for (QueryDocumentSnapshot document : services) {
                        // A document without a name field is shown by its document ID, and that
                        // value then drives the card's image, label and search key; e.g. ID
                        // "plumber" with no name field gets the plumber drawable and label.
                        String serviceName = document.contains("name")
                                ? document.getString("name")
                                : document.getId();
                        // A document with no book_number is shown as 0 bookings.
                        long bookingCount = document.contains("book_number")
                                ? document.getLong("book_number")
                                : 0;
                        addServiceCard(serviceName, bookingCount);
                    }
                })
                .addOnFailureListener(e -> {
                    // On failure the list is emptied before the message is added, so cards from an
                    // earlier successful load do not stay on screen.
                    Log.e(TAG, "Failed to load services: " + e.getMessage());
                    Toast.makeText(this, "Failed to load services", Toast.LENGTH_SHORT).show();
                    // Show message indicating no services available, in place of any earlier cards
                    servicesList.removeAllViews();
                    showNoServicesMessage();
                });
    }
    
    /**
     * Built in code rather than from a layout; setPadding takes pixels and setTextSize takes sp,
     * so the padding does not scale with screen density.
     */
    private void showNoServicesMessage() {
        TextView messageView = new TextView(this);
        messageView.setText("No services available at the moment");
        messageView.setTextColor(getResources().getColor(R.color.textSecondary));
        messageView.setTextSize(16);
        messageView.setPadding(20, 40, 20, 40);
        messageView.setGravity(Gravity.CENTER);
        servicesList.addView(messageView);
    }

    /**
     * Matches the lowercased name against fixed keys, so "Plumber" and "PLUMBER" get the same
     * drawable; any other name, including a localized label, falls back to the galvenia drawable.
     * Some drawables are named differently from their key, e.g. cook uses chef.
     */
    private int getServiceImage(String serviceName) {
        switch (serviceName.toLowerCase()) {
            case "plumber":
                return R.drawable.plumber;
            case "electrician":
                return R.drawable.electrician;
            case "carpenter":
                return R.drawable.carpenter;
            case "cleaner":
                return R.drawable.cleaner;
            case "mason":
                return R.drawable.mason;
            case "mechanic":
                return R.drawable.mechanic;
            case "tailor":
                return R.drawable.tailor;
            case "beautician":
                return R.drawable.beautician;
            case "ac technician":
                return R.drawable.ac_technician;
            case "driver":
                return R.drawable.driver;
            case "cook":
                return R.drawable.chef;
            case "welder":
                return R.drawable.welder;
            case "gardner":
                return R.drawable.gardner;
            case "painter":
                return R.drawable.painter;
            case "computer repair":
                return R.drawable.computer_repair;
            case "mobile repair":
                return R.drawable.mobile_repair;
            case "tv repair":
                return R.drawable.tv_repair;
            case "furniture repair":
                return R.drawable.furniture_repair;
            case "pest control":
                return R.drawable.pest_control;
            case "packer mover":
                return R.drawable.packer_mover;
            case "worker":
                return R.drawable.worker;
            case "photographer":
                return R.drawable.photographer;
            case "architect":
                return R.drawable.architech;
            case "farmer":
                return R.drawable.farmer;
            case "childcare":
                return R.drawable.childcare;
            case "security guard":
                return R.drawable.security;
            case "tutor":
                return R.drawable.tutor_teacher;
            case "laundry":
                return R.drawable.laundry;
            case "housemaid":
                return R.drawable.housemaid;
            case "event planner":
                return R.drawable.event_manager;
            case "yoga trainer":
                return R.drawable.yoga_trainer;
            case "interior designer":
                return R.drawable.interior_designer;
            case "cctv installation":
                return R.drawable.cctv_installation;
            case "driving trainer":
                return R.drawable.driving_trainer;
            case "fridge technician":
                return R.drawable.fridge_repair;
            case "washing machine repair":
                return R.drawable.washing_machine_repair;
            default:
                return R.drawable.galvenia;
        }
    }
    
    /**
     * Uses the same lowercase keys as getServiceImage to return the label in the active language;
     * unknown names come back unchanged with their original case, e.g. "Glass Fitter" stays "Glass
     * Fitter".
     */
    private String getLocalizedServiceName(String serviceName) {
        // Return localized service name for Firestore services
        switch (serviceName.toLowerCase()) {
            case "plumber":
                return getString(R.string.plumber);
            case "electrician":
                return getString(R.string.electrician);
            case "carpenter":
                return getString(R.string.carpenter);
            case "cleaner":
                return getString(R.string.cleaner);
            case "mason":
                return getString(R.string.mason);
            case "mechanic":
                return getString(R.string.mechanic);
            case "tailor":
                return getString(R.string.tailor);
            case "beautician":
                return getString(R.string.beautician);
            case "ac technician":
                return getString(R.string.ac_technician);
            case "driver":
                return getString(R.string.driver);
            case "cook":
                return getString(R.string.cook);
            case "welder":
                return getString(R.string.welder);
            case "gardner":
                return getString(R.string.gardner);
            case "painter":
                return getString(R.string.painter);
            case "computer repair":
                return getString(R.string.computer_repair);
            case "mobile repair":
                return getString(R.string.mobile_repair);
            case "tv repair":
                return getString(R.string.tv_repair);
            case "furniture repair":
                return getString(R.string.furniture_repair);
            case "pest control":
                return getString(R.string.pest_control);
            case "packer mover":
                return getString(R.string.packer_mover);
            case "worker":
                return getString(R.string.worker);
            case "photographer":
                return getString(R.string.photographer);
            case "architect":
                return getString(R.string.architect);
            case "farmer":
                return getString(R.string.farmer);
            case "childcare":
                return getString(R.string.childcare);
            case "security guard":
                return getString(R.string.security_guard);
            case "tutor":
                return getString(R.string.teacher);
            case "laundry":
                return getString(R.string.laundry);
            case "housemaid":
                return getString(R.string.housemaid);
            case "event planner":
                return getString(R.string.event);
            case "yoga trainer":
                return getString(R.string.yoga_trainer);
            case "interior designer":
                return getString(R.string.interior_designer);
            case "cctv installation":
                return getString(R.string.cctv_installation);
            case "driving trainer":
                return getString(R.string.driving_trainer);
            case "fridge technician":
                return getString(R.string.fridge_technician);
            case "washing machine repair":
                return getString(R.string.washing_machine_repair);
            default:
                return serviceName; // Return original name for unknown services
        }
    }

    /**
     * Inflates against servicesList with attachToRoot false so the card gets that parent's layout
     * params, then appends it, keeping the query's order, highest book_number first. The click
     * handler captures both the raw and the localized name and works out the search key only when
     * tapped.
     */
    private void addServiceCard(String serviceName, long bookingCount) {
        View cardView = LayoutInflater.from(this).inflate(R.layout.service_card, servicesList, false);
        ImageView serviceImage = cardView.findViewById(R.id.serviceImage);
        TextView name = cardView.findViewById(R.id.serviceName);
        TextView bookings = cardView.findViewById(R.id.bookingCount);

        serviceImage.setImageResource(getServiceImage(serviceName));

        // Show translated service name by Firestore key
        String localizedName = getLocalizedServiceName(serviceName);
        name.setText(localizedName);
        // A count of 42 shows as "42 bookings"; the suffix is fixed English text and is not
        // translated.
        bookings.setText(bookingCount + " bookings");

        cardView.setOnClickListener(v -> {
            Log.d(TAG, "Service clicked: " + serviceName + ", Display: " + localizedName);
            
            // Find the correct Firestore service name key
            String searchKey = findFirestoreKeyForService(serviceName, localizedName);
            
            Log.d(TAG, "Passing to search: " + searchKey);
            
            // With CLEAR_TOP and SINGLE_TOP, an existing U_SearchActivity in the task is brought
            // forward with the screens above it removed, and it receives this Intent through
            // onNewIntent instead of being recreated.
            Intent intent = new Intent(UserHomeActivity.this, U_SearchActivity.class);
            // Always send the Firestore key
            intent.putExtra("selectedService", searchKey);
            // Reuse an existing search screen if one is on the back stack
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            Toast.makeText(this, "Searching for " + localizedName + "...", Toast.LENGTH_SHORT).show();
        });
        servicesList.addView(cardView);
    }
    
    /**
     * Resolves the key in three passes, each returning on the first hit: the displayed label in
     * serviceKeyMap, then the raw name in serviceKeyMap, then a case-insensitive scan of a local
     * table. For a document named "Plumber", getLocalizedServiceName returns the plumber label,
     * the first pass finds it and returns "plumber", so the search gets the lowercase key.
     */
    private String findFirestoreKeyForService(String serviceName, String localizedName) {
        Log.d(TAG, "Finding Firestore key for service: " + serviceName + ", display: " + localizedName);
        
        // First try to find by localized name (user-facing name)
        String firestoreKey = serviceKeyMap.get(localizedName);
        if (firestoreKey != null) {
            Log.d(TAG, "Found by display name: " + firestoreKey);
            return firestoreKey;
        }
        
        // Try to find by original service name
        firestoreKey = serviceKeyMap.get(serviceName);
        if (firestoreKey != null) {
            Log.d(TAG, "Found by service name: " + firestoreKey);
            return firestoreKey;
        }
        
        // Try common variations
        Map<String, String> commonMappings = new HashMap<>();
        commonMappings.put("plumber", "plumber");
        commonMappings.put("electrician", "electrician");
        commonMappings.put("cleaner", "cleaner");
        commonMappings.put("carpenter", "carpenter");
        commonMappings.put("mason", "mason");
        commonMappings.put("mechanic", "mechanic");
        commonMappings.put("gardner", "gardner");
        commonMappings.put("ac technician", "ac technician");
        commonMappings.put("driver", "driver");
        commonMappings.put("cook", "cook");
        commonMappings.put("beautician", "beautician");
        commonMappings.put("computer repair", "computer repair");
        commonMappings.put("mobile repair", "mobile repair");
        commonMappings.put("tv repair", "tv repair");
        commonMappings.put("furniture repair", "furniture repair");
        commonMappings.put("architect", "architect");
        commonMappings.put("farmer", "farmer");
        commonMappings.put("security guard", "security guard");
        commonMappings.put("tutor", "tutor");
        commonMappings.put("housemaid", "housemaid");
        commonMappings.put("event planner", "event planner");
        commonMappings.put("driving trainer", "driving trainer");
        commonMappings.put("yoga trainer", "yoga trainer");
        commonMappings.put("interior designer", "interior designer");
        commonMappings.put("cctv installation", "cctv installation");
        commonMappings.put("welder", "welder");
        commonMappings.put("fridge technician", "fridge technician");
        commonMappings.put("photographer", "photographer");
        commonMappings.put("pest control", "pest control");
        commonMappings.put("worker", "worker");
        commonMappings.put("painter", "painter");
        commonMappings.put("tailor", "tailor");
        commonMappings.put("packer mover", "packer mover");
        commonMappings.put("childcare", "childcare");
        commonMappings.put("laundry", "laundry");
        commonMappings.put("washing machine repair", "washing machine repair");
        
        // Check if service name matches any common pattern
        for (Map.Entry<String, String> entry : commonMappings.entrySet()) {
            // equalsIgnoreCase lets mixed-case input such as "TV Repair" match the tv repair key,
            // which the exact HashMap lookups above do not do.
            if (entry.getKey().equalsIgnoreCase(serviceName) || 
                entry.getKey().equalsIgnoreCase(localizedName)) {
                Log.d(TAG, "Found in common mappings: " + entry.getValue());
                return entry.getValue();
            }
        }
        
        // If all else fails, return the original service name
        Log.w(TAG, "No mapping found for: " + serviceName + ", using as-is");
        // An unmatched name, e.g. "Glass Fitter", reaches the search screen in its original case.
        return serviceName;
    }

    // === Notifications ===
    private void createNotificationChannel() {
        // Channels exist only from Android 8 (API 26); notifications posted to the id
        // galvenia_updates take this channel's settings, and IMPORTANCE_HIGH lets them show as
        // heads-up alerts. Creating an existing channel again does not reset the user's choices
        // for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "galvenia_updates",
                    "Booking Updates",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Notifications when booking is accepted/rejected");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private void checkNotificationPermissionWithDialog() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33), so earlier
        // versions skip this entirely. The dialog has no cancel path, so the user always reaches
        // the system prompt, whose answer comes back with NOTIFICATION_PERMISSION_REQUEST.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(this)
                        .setTitle("Allow Notifications")
                        .setMessage("Enable notifications to receive booking updates.")
                        .setCancelable(false)
                        .setPositiveButton("OK", (dialog, which) ->
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                        NOTIFICATION_PERMISSION_REQUEST))
                        .show();
            }
        }
    }

    /**
     * Fetches the current messaging token and stores it as fcmToken on the users document; update
     * does not create a missing document, so if the document does not exist yet the write fails,
     * the toast appears, and the next onCreate tries again.
     */
    private void saveUserFcmToken(String uid) {
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    // Store FCM token inside Firestore user document
                    userRef.update("fcmToken", token)
                            .addOnFailureListener(e ->
                                    Toast.makeText(this, "Failed to save token", Toast.LENGTH_SHORT).show());
                })
                .addOnFailureListener(e ->
                        Toast.makeText(this, "Failed to fetch token", Toast.LENGTH_SHORT).show());
    }

    /**
     * Opens this app's system details page, found by its package name, where the permission can be
     * granted by hand; the type string fills the title and, lowercased, the message, and Cancel
     * just closes the dialog.
     */
    private void showPermissionSettingsDialog(String type) {
        new AlertDialog.Builder(this)
                .setTitle(type + " Permission Needed")
                .setMessage("Please enable " + type.toLowerCase() + " permission in Settings to continue.")
                .setPositiveButton("Go to Settings", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Runs after onCreate on the first launch too, so both loaders fire twice then; on later
     * returns it refreshes the service list and the profile picture.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadTopServices();
        loadUserProfile();
    }
    
    /**
     * Removing the callback here ends the continuous updates; without it the location client would
     * keep calling into this destroyed activity and writing to Firestore.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop location updates
        stopLocationUpdates();
    }
}
