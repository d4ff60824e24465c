/*
 * Lets a signed-in user choose a work type and lists nearby workers of that type, sorted by
 * average rating and then by distance. A search starts in one of two ways. An incoming
 * "selectedService" extra runs an automatic chain (handleIntent, processServiceFromIntent, the
 * permission and location-settings checks, getUserLocationForAutoSearch, performAutoSearch,
 * runAutoSearch). Otherwise the user presses the search button (runSearch). Both paths end in
 * fetchWorkersByType, which reads five "users" documents per query, keeps those within
 * maxDistanceKm in processWorkerDocuments, averages each worker's reviews and then draws cards;
 * scrolling near the bottom calls loadMoreWorkers, which continues from the saved cursor. The
 * methods share userLat/userLng (0.0 meaning not yet known), currentFirestoreKey, the paging
 * fields and the isSearching, isLoadingMore and autoSearchTriggered flags, while a connectivity
 * receiver shows and hides an offline banner.
 */
package com.galvenia.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Also serves as the work type bottom sheet's click listener: onWorkTypeClick receives the chosen
 * name and writes it into the selector.
 */
public class U_SearchActivity extends BaseActivity implements WorkTypeAdapter.OnWorkTypeClickListener {

    private static final String TAG = "U_SearchActivity";

    // Constants
    private static final int AUTOCOMPLETE_REQUEST_CODE = 200;
    /**
     * Request codes are matched in onRequestPermissionsResult and onActivityResult to tell the
     * permission prompt, the Places autocomplete screen and the system location settings screen
     * apart.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 101;
    private static final int LOCATION_SETTINGS_REQUEST_CODE = 300;
    /**
     * Number of documents asked for per query, counted before the distance filter, so a page can
     * add fewer cards than this. A page that returns exactly this many sets hasMoreData; a shorter
     * page ends paging.
     */
    private static final int PAGE_SIZE = 5;

    // UI Components
    private TextView workTypeSelector, searchBtn;
    private ImageView filterBtn;
    /**
     * matchDataLayout holds one inflated card per worker, each tagged with the worker's uid so
     * addWorkerCard can skip duplicates.
     */
    private LinearLayout matchDataLayout, layoutOfflineBanner, loadMoreContainer;
    private ProgressBar progressBar, loadMoreProgress;
    private TextView tvNoResults, tvCurrentLocation, btnChangeLocation, tvOfflineStatus;
    private ScrollView scrollView;
    /**
     * Kept in a field so onWorkTypeClick can dismiss the sheet that is currently open.
     */
    private BottomSheetDialog bottomSheetDialog;

    // Firebase & Services
    private FirebaseFirestore firestore;
    private FirebaseAuth mAuth;
    private FusedLocationProviderClient fusedLocationClient;
    // The latest request for a first fix; it is removed on destroy if no fix came.
    private LocationCallback firstFixCallback;
    /**
     * Built by loadWorkTypesFromResources once the work type list is filled, or created on demand
     * by showWorkTypeBottomSheet if that has not happened yet.
     */
    private WorkTypeAdapter workTypeAdapter;

    // API Keys
    private String directionsApiKey = "";
    private String googleMapsKey = "";
    /**
     * Set only when the Firestore document supplies both keys and neither is empty; while it is
     * false, the change-location button fetches the keys again instead of opening autocomplete.
     */
    private boolean apiKeysLoaded = false;

    // Location data
    private double userLat = 0.0;
    /**
     * 0.0 in either coordinate is read as "no location yet": both search paths fetch the device
     * location first when userLat or userLng equals 0.0.
     */
    private double userLng = 0.0;
    /**
     * Search radius in kilometres, compared with each worker's straight-line distance;
     * showFilterDialog sets it to 5, 10, 20, 30 or 50.
     */
    private double maxDistanceKm = 30.0;

    // Network
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Starts true, so the green "back online" banner appears only after an offline state has been
     * seen first.
     */
    private boolean wasOnline = true;

    // Search state
    private boolean isSearching = false;
    /**
     * isSearching covers the first page of a search and isLoadingMore covers later pages; the
     * scroll listener checks both, so the two never query at the same time.
     */
    private boolean isLoadingMore = false;

    // Work types lists
    private final List<String> workTypesList = new ArrayList<>();
    /**
     * Maps a localized display name to "firestoreKey|resourceName". Readers split on the pipe and
     * use the first half as the value of the workers' "type" field.
     */
    private final Map<String, String> workTypeIcons = new HashMap<>();
    /**
     * Holds two entries per work type, the localized name and the resource key, both pointing to
     * the same Firestore key, so lookups work with either spelling.
     */
    private final Map<String, String> workTypeToFirestoreMap = new HashMap<>();

    // Pagination
    private DocumentSnapshot lastVisibleDocument = null;
    /**
     * Cursor for startAfter: the last document of the previous page, or null to start from the
     * first page.
     */
    private boolean hasMoreData = true;
    /**
     * Firestore "type" value of the current search; loadMoreWorkers reuses it so that later pages
     * query the same type.
     */
    private String currentFirestoreKey = "";
    /**
     * A fresh search replaces this list and a page load appends to it; it is sorted in place after
     * ratings arrive and then drives the card rendering.
     */
    private List<WorkerWithRating> allWorkers = new ArrayList<>();
    /**
     * Document ids already turned into workers during this search, so a document returned again on
     * a later page is not added twice.
     */
    private Set<String> loadedWorkerIds = new HashSet<>();

    // Search handler, cleared on destroy
    private Handler searchHandler = new Handler();
    private Runnable searchRunnable;
    private static final long SEARCH_DEBOUNCE_DELAY = 1000;

    /**
     * Lowercased Firestore key of the search that was last started, compared with a new request to
     * refuse a repeat while one is running.
     */
    private String currentSearchType = "";

    // Auto-search flags
    private boolean autoSearchTriggered = false;
    private boolean isFirstLoad = true;
    private boolean isFromViewAllServices = false; // Flag for ViewAllServices navigation

    // Apply the saved app language
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the saved language before any resources load, so every
        // getString here, including the localized work type names in loadWorkTypesFromResources,
        // follows that language.
        String language = LocaleHelper.getLanguage(newBase);
        super.attachBaseContext(LocaleHelper.setLocale(newBase, language));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overridden onCreate must call the superclass before the window and content view are
        // set up.
        super.onCreate(savedInstanceState);

        // Configure status bar
        Window window = getWindow();
        // A transparent status bar combined with setDecorFitsSystemWindows(false) lets the layout
        // draw behind the system bars.
        window.setStatusBarColor(Color.TRANSPARENT);
        WindowCompat.setDecorFitsSystemWindows(window, false);

        setContentView(R.layout.activity_search);
        Log.d(TAG, "onCreate: Activity created");

        // Check authentication
        mAuth = FirebaseAuth.getInstance();
        // Without a signed-in user the activity opens the login screen and finishes; the return
        // stops the view binding and queries below from running.
        if (mAuth.getCurrentUser() == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // initViews has to run before fetchApiKeys because initViews is what assigns the firestore
        // field that fetchApiKeys queries.
        initViews();
        // Every outcome of this asynchronous fetch calls loadWorkTypesFromResources, so the work
        // type list stays empty until the Firestore call completes.
        fetchApiKeys();

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        workTypeSelector.setOnClickListener(v -> showWorkTypeBottomSheet());

        // The pagination reset clears the cursor and the old cards, so a new search always starts
        // at the first page of results.
        searchBtn.setOnClickListener(v -> {
            if (isSearching) {
                Toast.makeText(this, "Search in progress... Please wait", Toast.LENGTH_SHORT).show();
                return;
            }
            resetPagination();
            runSearch();
        });

        filterBtn.setOnClickListener(v -> showFilterDialog());

        // Opening place autocomplete needs a network connection and a Maps key that has been
        // loaded; when the key is missing, the key fetch is started again and the user is asked to
        // retry.
        btnChangeLocation.setOnClickListener(v -> {
            if (!isNetworkAvailable()) {
                showOfflineMessage();
                return;
            }

            if (!apiKeysLoaded || googleMapsKey.isEmpty()) {
                Toast.makeText(this, "Location services not ready. Please try again.", Toast.LENGTH_SHORT).show();
                fetchApiKeys();
                return;
            }

            initializePlacesAndStartAutocomplete();
        });

        setupScrollListener();

        // Search is the current screen, so its item is marked selected and reselecting it does
        // nothing.
        BottomNavigationView bottomNav = findViewById(R.id.bottom_navigation);
        bottomNav.setSelectedItemId(R.id.nav_search);
        bottomNav.setOnItemSelectedListener(item -> {
            if (item.getItemId() == R.id.nav_search) {
                return true;
            } else if (item.getItemId() == R.id.nav_home) {
                // CLEAR_TOP together with SINGLE_TOP brings an existing home screen forward
                // instead of stacking a new one, and finish removes this screen from the back
                // stack.
                Intent homeIntent = new Intent(this, UserHomeActivity.class);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(homeIntent);
                finish();
                return true;
            } else if (item.getItemId() == R.id.nav_history) {
                // History and map open on top of this screen without finishing it, so Back returns
                // here with the results still shown.
                startActivity(new Intent(this, U_BookingHistoryActivity.class));
                return true;
            } else if (item.getItemId() == R.id.nav_map) {
                startActivity(new Intent(this, U_UserTrackingActivity.class));
                return true;
            }
            // Returning false for any other item leaves the bottom navigation selection unchanged.
            return false;
        });

        // The receiver calls checkConnectivity on every connectivity broadcast and is unregistered
        // in onDestroy. The direct checkConnectivity call sets the banner for the current state at
        // startup.
        connectivityReceiver = new ConnectivityReceiver();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        checkConnectivity();

        // Handle the incoming intent
        handleIntent(getIntent());
    }

    /**
     * 🔑 FETCH API KEYS FROM FIRESTORE
     */
    private void fetchApiKeys() {
        // Reads the "apis/production" document, which must contain both "directions_api_key" and
        // "google_maps_key".
        firestore.collection("apis")
                .document("production")
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    // A document that does not exist, one with a missing or empty key, and a
                    // failed read each leave apiKeysLoaded false but still load the work types.
                    if (documentSnapshot.exists()) {
                        // Get API keys from Firestore
                        directionsApiKey = documentSnapshot.getString("directions_api_key");
                        googleMapsKey = documentSnapshot.getString("google_maps_key");

                        // getString returns null for a missing field, so null and empty are both
                        // treated as an incomplete configuration.
                        if (directionsApiKey == null || directionsApiKey.isEmpty() ||
                                googleMapsKey == null || googleMapsKey.isEmpty()) {
                            Log.e(TAG, "❌ API keys not configured properly in Firestore");
                            Toast.makeText(this, "API configuration incomplete", Toast.LENGTH_LONG).show();
                            loadWorkTypesFromResources();
                            return;
                        }

                        apiKeysLoaded = true;

                        // Initialize Places API
                        try {
                            // Places is set up once per process; the isInitialized check skips a
                            // second initialization when the activity is created again.
                            if (!Places.isInitialized()) {
                                Places.initialize(getApplicationContext(), googleMapsKey);
                            }
                            Log.d(TAG, "✅ Places API initialized successfully with Firestore key");
                        } catch (Exception e) {
                            Log.e(TAG, "❌ Places initialization failed: " + e.getMessage());
                            Toast.makeText(this, "Location services temporarily unavailable", Toast.LENGTH_SHORT).show();
                        }

                        // Work types are loaded after Places setup whether or not that setup
                        // threw, so the selector still works when location search does not.
                        loadWorkTypesFromResources();
                    } else {
                        Log.e(TAG, "❌ API configuration document not found in Firestore");
                        Toast.makeText(this, "API configuration not found", Toast.LENGTH_LONG).show();
                        loadWorkTypesFromResources();
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "❌ Failed to load API keys: " + e.getMessage());
                    Toast.makeText(this, "Failed to load API configuration", Toast.LENGTH_LONG).show();
                    loadWorkTypesFromResources();
                });
    }

    /**
     * 🚀 INITIALIZE PLACES AND START AUTOCOMPLETE
     */
    private void initializePlacesAndStartAutocomplete() {
        // Covers the case where fetchApiKeys stored the key but Places initialization failed or
        // was skipped: it initializes Places on demand and then opens autocomplete. An exception
        // from either step only shows a toast.
        try {
            if (!Places.isInitialized()) {
                if (!googleMapsKey.isEmpty()) {
                    Places.initialize(getApplicationContext(), googleMapsKey);
                    startAutocomplete();
                } else {
                    Toast.makeText(this, "Google Maps key not available", Toast.LENGTH_SHORT).show();
                }
            } else {
                startAutocomplete();
            }
        } catch (Exception e) {
            Log.e(TAG, "Places initialization failed: " + e.getMessage());
            Toast.makeText(this, "Location services unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent replaces the stored intent so that a later getIntent, as in onResume, sees the
        // new extras instead of the ones the activity was started with.
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent: New intent received");
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Handle incoming intent and auto-trigger search
     */
    private void handleIntent(Intent intent) {
        // An intent carrying "selectedService" starts the automatic search chain. Without it, only
        // the permission and location checks run, which fill in the location text but start no
        // search.
        Log.d(TAG, "handleIntent: Processing intent");

        if (intent != null && intent.hasExtra("selectedService")) {
            String service = intent.getStringExtra("selectedService");
            Log.d(TAG, "🎯 Intent contains selectedService: " + service);

            // Reset states for fresh search
            isFromViewAllServices = true;
            resetAllStates();

            processServiceFromIntent(service);
        } else {
            Log.d(TAG, "handleIntent: No selectedService in intent, normal flow");
            checkLocationStatus();
        }
    }

    /**
     * Process service from intent and auto-trigger search
     */
    private void processServiceFromIntent(String serviceName) {
        // A null or empty service name returns here without any location check, so the screen
        // keeps its reset state.
        if (serviceName == null || serviceName.isEmpty()) {
            return;
        }

        Log.d(TAG, "🎯 Processing service from intent: " + serviceName);

        // Convert serviceName from resource key to display name
        String displayName = convertToDisplayName(serviceName);

        // Find the corresponding Firestore key
        String firestoreKey = findFirestoreKey(serviceName);

        // currentFirestoreKey is set here because runAutoSearch queries with it directly rather
        // than looking the selector text up in workTypeIcons.
        if (firestoreKey != null && displayName != null) {
            Log.d(TAG, "✅ Found mapping - Display: " + displayName + ", Firestore: " + firestoreKey);

            // Set the work type selector text
            workTypeSelector.setText(displayName);
            currentFirestoreKey = firestoreKey;

            // Auto-trigger search after a short delay
            new Handler().postDelayed(() -> {
                // Runs 500 ms later on the main thread. Checking the flag means that once one of
                // these tasks has started the chain, any other scheduled task does nothing until a
                // reset clears the flag.
                if (!autoSearchTriggered) {
                    autoSearchTriggered = true;
                    isFromViewAllServices = true;
                    checkLocationStatusForAutoSearch();
                }
            }, 500);
        } else {
            Log.e(TAG, "❌ Could not find mapping for service: " + serviceName);
            Toast.makeText(this, "Service not found: " + serviceName, Toast.LENGTH_SHORT).show();
            checkLocationStatus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: Activity resumed");

        // If we came from ViewAllServices and have a selected service, trigger search if not already triggered
        if (isFromViewAllServices && !autoSearchTriggered) {
            // Calls handleIntent again only when the stored intent still carries the service extra
            // and no automatic search has started yet.
            Intent intent = getIntent();
            if (intent != null && intent.hasExtra("selectedService")) {
                Log.d(TAG, "onResume: Re-triggering auto-search from ViewAllServices");
                handleIntent(intent);
            }
        }
    }

    /**
     * Reset all activity states for fresh start
     */
    private void resetAllStates() {
        // Clears the location along with everything else, so the next search fetches a fresh
        // location because the coordinates are back at 0.0.
        Log.d(TAG, "resetAllStates: Resetting all activity states");

        // Reset location
        userLat = 0.0;
        userLng = 0.0;

        // Reset search states
        currentFirestoreKey = "";
        currentSearchType = "";
        autoSearchTriggered = false;
        isSearching = false;
        isLoadingMore = false;
        isFromViewAllServices = false;

        // Reset pagination
        resetPagination();

        // Reset UI
        workTypeSelector.setText(R.string.select_work_type);
        // The placeholder texts are restored so the selector and location line show no stale
        // values while the new service is processed.
        tvCurrentLocation.setText(R.string.fetching_location);
        progressBar.setVisibility(View.GONE);
        loadMoreContainer.setVisibility(View.GONE);
        tvNoResults.setVisibility(View.GONE);

        // Clear data
        matchDataLayout.removeAllViews();
        // resetPagination has already emptied these collections; clearing them again leaves them
        // empty.
        allWorkers.clear();
        loadedWorkerIds.clear();
    }

    private void initViews() {
        // Binds every view used by the other methods; any of them that is missing from
        // activity_search would be null here and fail at its first use.
        workTypeSelector = findViewById(R.id.workTypeSelector);
        searchBtn = findViewById(R.id.btn_search);
        filterBtn = findViewById(R.id.btnFilter);
        matchDataLayout = findViewById(R.id.matchdata);
        progressBar = findViewById(R.id.progressBar);
        loadMoreProgress = findViewById(R.id.loadMoreProgress);
        loadMoreContainer = findViewById(R.id.loadMoreContainer);
        tvNoResults = findViewById(R.id.tvNoResults);
        tvCurrentLocation = findViewById(R.id.tvCurrentLocation);
        btnChangeLocation = findViewById(R.id.btnChangeLocation);
        layoutOfflineBanner = findViewById(R.id.layoutOfflineBanner);
        tvOfflineStatus = findViewById(R.id.tvOfflineStatus);
        scrollView = findViewById(R.id.scrollView);

        // The offline banner and the load-more spinner start hidden; checkConnectivity and
        // loadMoreWorkers show them when needed.
        layoutOfflineBanner.setVisibility(View.GONE);
        loadMoreContainer.setVisibility(View.GONE);

        firestore = FirebaseFirestore.getInstance();
    }

    /**
     * Listens to every scroll change of the results ScrollView and asks for the next page once the
     * view nears the end of its content.
     */
    private void setupScrollListener() {
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (scrollView == null) return;

            int scrollY = scrollView.getScrollY();
            int scrollViewHeight = scrollView.getHeight();
            int scrollViewContentHeight = scrollView.getChildAt(0).getHeight();

            // The view counts as at the bottom within 500 px of the end. For example, scrollY 1200
            // with height 800 gives 2000, which is at least 2400 - 500 = 1900, so the check is
            // true.
            boolean isAtBottom = scrollY + scrollViewHeight >= scrollViewContentHeight - 500;

            // Paging starts only after a search has produced workers and set a key. isLoadingMore
            // is set at once in loadMoreWorkers, so the many scroll events fired during one fling
            // start only one query.
            if (isAtBottom && hasMoreData && !isLoadingMore && !isSearching) {
                if (!allWorkers.isEmpty() && currentFirestoreKey != null && !currentFirestoreKey.isEmpty()) {
                    loadMoreWorkers();
                }
            }
        });
    }

    /**
     * Returns paging to its starting state: no cursor, hasMoreData true, no workers, no cards and
     * no load-more spinner.
     */
    private void resetPagination() {
        lastVisibleDocument = null;
        hasMoreData = true;
        allWorkers.clear();
        loadedWorkerIds.clear();
        matchDataLayout.removeAllViews();
        loadMoreContainer.setVisibility(View.GONE);
    }

    private void loadMoreWorkers() {
        // Repeats the scroll listener's checks, so a direct call while a page is loading or with
        // no key does nothing.
        if (!hasMoreData || isLoadingMore || currentFirestoreKey.isEmpty()) {
            return;
        }

        // The flag is set before the asynchronous query starts, so scroll events that arrive while
        // it runs are ignored.
        isLoadingMore = true;
        loadMoreContainer.setVisibility(View.VISIBLE);

        Log.d(TAG, "🔄 Loading more workers... Last document: " + (lastVisibleDocument != null ? lastVisibleDocument.getId() : "null"));

        // The same two equality filters as the first search, with no orderBy; Firestore then
        // orders by document id, which keeps the startAfter cursor steady between pages.
        Query query = firestore.collection("users")
                .whereEqualTo("role", "Worker")
                .whereEqualTo("type", currentFirestoreKey)
                .limit(PAGE_SIZE);

        if (lastVisibleDocument != null) {
            query = query.startAfter(lastVisibleDocument);
        }

        query.get().addOnSuccessListener(queryDocumentSnapshots -> {
            isLoadingMore = false;
            loadMoreContainer.setVisibility(View.GONE);

            // An empty page ends paging. This happens when the previous page was exactly full, for
            // example with 10 matching documents on the third request.
            if (queryDocumentSnapshots.isEmpty()) {
                hasMoreData = false;
                Log.d(TAG, "📭 No more workers to load");
                return;
            }

            List<DocumentSnapshot> newDocuments = queryDocumentSnapshots.getDocuments();
            Log.d(TAG, "✅ Loaded " + newDocuments.size() + " more workers");

            if (!newDocuments.isEmpty()) {
                // The cursor advances to the last raw document, including any that the distance
                // filter will drop, so those documents are not read again.
                lastVisibleDocument = newDocuments.get(newDocuments.size() - 1);
                Log.d(TAG, "📄 New last document: " + lastVisibleDocument.getId());
            }

            // A full page, 5 of 5, suggests more documents may follow; a page of 3 means the query
            // is exhausted.
            hasMoreData = newDocuments.size() == PAGE_SIZE;
            Log.d(TAG, "📊 Has more data: " + hasMoreData);

            // If every document on the page is beyond maxDistanceKm, nothing is added and the next
            // page loads only on a further scroll event.
            processWorkerDocuments(newDocuments,true);
        }).addOnFailureListener(e -> {
            isLoadingMore = false;
            loadMoreContainer.setVisibility(View.GONE);
            Log.e(TAG, "❌ Error loading more workers: " + e.getMessage());
            handleFirestoreError(e);
        });
    }

    /**
     * Convert service name from resource key to display name
     */
    private String convertToDisplayName(String serviceName) {
        Log.d(TAG, "convertToDisplayName: Converting '" + serviceName + "' to display name");

        // First, check if it's already a display name in our workTypesList
        for (String workType : workTypesList) {
            if (workType.equalsIgnoreCase(serviceName)) {
                Log.d(TAG, "Found exact match in workTypesList: " + workType);
                return workType;
            }
        }

        // Check if it's in our mapping (could be Firestore key or display name)
        for (Map.Entry<String, String> entry : workTypeToFirestoreMap.entrySet()) {
            // A match on a value means the input is a Firestore key such as "pest control"; the
            // entry's key is returned, which can be either a localized name or a resource key,
            // because the map holds both for each type.
            if (entry.getValue().equalsIgnoreCase(serviceName)) {
                // This means serviceName is a Firestore key, return the display name
                Log.d(TAG, "Found Firestore key match: " + entry.getKey());
                return entry.getKey();
            }
        }

        // Try to get from string resources
        String[] allKeys = {
                "plumber", "electrician", "cleaner", "painter", "carpenter",
                "mason", "mechanic", "gardner", "ac_technician", "welder",
                "driver", "cook", "beautician", "computer_repair",
                "tv_repair", "furniture_repair", "pest_control", "worker",
                "photographer", "architect", "farmer", "security_guard",
                "housemaid", "driving_trainer", "yoga_trainer",
                "interior_designer", "cctv_installation", "fridge_technician",
                "tutor", "washing_machine_repair"
        };

        for (String key : allKeys) {
            try {
                // getIdentifier looks a string resource up by name and returns 0 when there is
                // none, so keys without a resource in the current build are skipped.
                int resId = getResources().getIdentifier(key, "string", getPackageName());
                if (resId != 0) {
                    String displayName = getString(resId);
                    if (displayName.equalsIgnoreCase(serviceName)) {
                        Log.d(TAG, "Found resource match: " + displayName);
                        return displayName;
                    }
                    // Also check if key matches serviceName (could be from our mapping)
                    if (key.equalsIgnoreCase(serviceName)) {
                        Log.d(TAG, "Found key match: " + displayName);
                        return displayName;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error checking resource for: " + key, e);
            }
        }

        // If we can't find it, return the original (might already be a display name)
        Log.w(TAG, "No display name found for: " + serviceName + ", using original");
        // Unknown names pass through unchanged, so the selector shows the raw extra.
        return serviceName;
    }

    /**
     * Find Firestore key from service name
     */
    private String findFirestoreKey(String serviceName) {
        Log.d(TAG, "findFirestoreKey: Finding Firestore key for: " + serviceName);

        // Check in workTypeToFirestoreMap (most reliable)
        for (Map.Entry<String, String> entry : workTypeToFirestoreMap.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(serviceName)) {
                Log.d(TAG, "Found direct mapping: " + entry.getValue());
                return entry.getValue();
            }
            // The input is already a Firestore key, so it is returned in the map's stored casing.
            if (entry.getValue().equalsIgnoreCase(serviceName)) {
                // serviceName is already a Firestore key
                Log.d(TAG, "Found reverse mapping: " + entry.getValue());
                return entry.getValue();
            }
        }

        // Check in workTypeIcons
        for (Map.Entry<String, String> entry : workTypeIcons.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(serviceName)) {
                // For example, "ac technician|ac_technician" splits into two parts and yields "ac
                // technician"; a value without exactly one pipe is ignored.
                String[] parts = entry.getValue().split("\\|");
                if (parts.length == 2) {
                    Log.d(TAG, "Found in workTypeIcons: " + parts[0]);
                    return parts[0];
                }
            }
        }

        // Check against common Firestore keys as fallback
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
        commonMappings.put("washing machine repair", "washing machine repair");
        commonMappings.put("painter", "painter");

        for (Map.Entry<String, String> entry : commonMappings.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(serviceName)) {
                Log.d(TAG, "Found in common mappings: " + entry.getValue());
                return entry.getValue();
            }
        }

        // Fallback: use serviceName as is
        Log.w(TAG, "No Firestore key found for: " + serviceName + ", using original");
        // A name found nowhere becomes the query value unchanged, and a query that matches no
        // worker then shows the no-results box.
        return serviceName;
    }

    /**
     * Check location permission, then whether location is enabled
     */
    private void checkLocationStatus() {
        // Asks for fine location when it has not been granted, with the answer delivered to
        // onRequestPermissionsResult. With permission already granted, it goes straight to the
        // settings check, which only refreshes the location and does not search.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE);
        } else {
            checkLocationEnabled();
        }
    }

    /**
     * Check location status for auto-search and then perform search
     */
    private void checkLocationStatusForAutoSearch() {
        // Same permission check as checkLocationStatus. onRequestPermissionsResult sees
        // autoSearchTriggered still set and continues with checkLocationEnabledForAutoSearch
        // instead of the plain location check.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE);
        } else {
            checkLocationEnabledForAutoSearch();
        }
    }

    /**
     * Check if location is enabled for auto-search
     */
    private void checkLocationEnabledForAutoSearch() {
        // Asks the settings client whether the device can serve a high-accuracy request. Success
        // goes on to the location fix; failure shows the auto-search version of the
        // location-disabled dialog.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY));

        // Listeners registered with an Activity are removed when the activity stops, so a result
        // that arrives after that point is dropped.
        LocationServices.getSettingsClient(this)
                .checkLocationSettings(builder.build())
                .addOnSuccessListener(this, locationSettingsResponse -> {
                    Log.d(TAG, "Location enabled, getting location for auto-search");
                    getUserLocationForAutoSearch();
                })
                .addOnFailureListener(this, e -> {
                    Log.e(TAG, "Location disabled for auto-search");
                    showLocationDisabledMessageForAutoSearch();
                });
    }

    /**
     * Get user location specifically for auto-search
     */
    private void getUserLocationForAutoSearch() {
        // Uses the last known location when the fused provider has one. Otherwise it requests
        // updates every 10 s, with 5 s as the fastest, and stops after the first fix; either way
        // performAutoSearch runs once the coordinates are set.
        Log.d(TAG, "Getting user location for auto-search");

        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    if (location != null) {
                        userLat = location.getLatitude();
                        userLng = location.getLongitude();
                        Log.d(TAG, "Got location from last location: " + userLat + ", " + userLng);
                        updateLocationText();

                        // Now perform the auto-search
                        performAutoSearch();
                    } else {
                        Log.d(TAG, "No last location, requesting updates");
                        LocationRequest locationRequest = LocationRequest.create();
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        locationRequest.setInterval(10000);
                        locationRequest.setFastestInterval(5000);

                        LocationCallback callback = new LocationCallback() {
                            @Override
                            public void onLocationResult(LocationResult locationResult) {
                                if (locationResult != null && locationResult.getLastLocation() != null) {
                                    userLat = locationResult.getLastLocation().getLatitude();
                                    userLng = locationResult.getLastLocation().getLongitude();
                                    Log.d(TAG, "Got location from updates: " + userLat + ", " + userLng);
                                    updateLocationText();

                                    // Perform the auto-search
                                    performAutoSearch();

                                    // Removing the callback after the first result means
                                    // performAutoSearch runs only once per request, even though
                                    // updates were requested repeatedly.
                                    fusedLocationClient.removeLocationUpdates(this);
                                }
                            }
                        };
                        fusedLocationClient.requestLocationUpdates(locationRequest, callback, null);
                        // Kept so that onDestroy can cancel the request if no fix arrived before
                        // the activity closed.
                        firstFixCallback = callback;
                    }
                })
                .addOnFailureListener(e -> {
                    // On failure only a toast appears; autoSearchTriggered stays set, so the
                    // flag-based routing in onActivityResult and onRequestPermissionsResult still
                    // treats later results as part of the automatic search.
                    Log.e(TAG, "Failed to get location for auto-search: " + e.getMessage());
                    Toast.makeText(this, "Failed to get location", Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Perform the auto-search with current location and service
     */
    private void performAutoSearch() {
        // The flag can be cleared between scheduling and running, for example by a cancelled
        // dialog or a failed search; a cleared flag stops the chain here.
        if (!autoSearchTriggered) {
            Log.d(TAG, "Auto-search not triggered, skipping");
            return;
        }

        Log.d(TAG, "🚀 Starting auto-search for: " + workTypeSelector.getText().toString() +
                ", Firestore key: " + currentFirestoreKey);

        // Reset pagination for fresh search
        resetPagination();

        // Show loading indicator
        progressBar.setVisibility(View.VISIBLE);
        tvNoResults.setVisibility(View.GONE);

        // Clear previous results
        matchDataLayout.removeAllViews();

        // Run the search after a short delay
        new Handler().postDelayed(() -> {
            // Perform the search
            runAutoSearch();
        }, 1000);
    }

    /**
     * Run the auto-search with fetched location
     */
    private void runAutoSearch() {
        // Mirrors runSearch's guards in the same order (network, running search, key, permission,
        // location settings) but takes the type from currentFirestoreKey instead of looking the
        // selector text up in workTypeIcons.
        if (!isNetworkAvailable()) {
            showOfflineMessage();
            return;
        }

        if (isSearching) {
            Toast.makeText(this, "Search in progress... Please wait", Toast.LENGTH_SHORT).show();
            return;
        }

        if (currentFirestoreKey == null || currentFirestoreKey.isEmpty()) {
            Toast.makeText(this, "Invalid service type", Toast.LENGTH_SHORT).show();
            return;
        }

        // Without permission this only asks for it; once granted, the flag-based routing in
        // onRequestPermissionsResult restarts the auto-search chain.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
            return;
        }

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY));

        LocationServices.getSettingsClient(this)
                .checkLocationSettings(builder.build())
                .addOnSuccessListener(this, locationSettingsResponse -> {
                    String displayType = workTypeSelector.getText().toString();
                    String firestoreType = currentFirestoreKey;

                    Log.d(TAG, "🔍 Auto-searching: Display='" + displayType + "', Firestore='" + firestoreType + "'");

                    // Locale.ROOT keeps the lowercasing independent of the device language.
                    String newSearchType = firestoreType.toLowerCase(Locale.ROOT);

                    if (isSearching && currentSearchType.equals(newSearchType)) {
                        Toast.makeText(this, "Already searching for " + displayType, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The button is disabled and dimmed until fetchWorkersByType's success or
                    // failure listener restores it.
                    currentSearchType = newSearchType;
                    isSearching = true;
                    searchBtn.setEnabled(false);
                    searchBtn.setAlpha(0.5f);
                    searchBtn.setText("Searching...");

                    progressBar.setVisibility(View.VISIBLE);
                    tvNoResults.setVisibility(View.GONE);

                    // A zero coordinate means no fix yet, so the location is fetched first. The
                    // lambda reads currentFirestoreKey when it runs, not at this moment.
                    if (userLat == 0.0 || userLng == 0.0) {
                        getUserLocation(() -> fetchWorkersByType(currentFirestoreKey));
                    } else {
                        fetchWorkersByType(firestoreType);
                    }
                })
                .addOnFailureListener(this, e -> showLocationDisabledMessage());
    }

    /**
     * Show location disabled message for auto-search
     */
    private void showLocationDisabledMessageForAutoSearch() {
        // Cannot be dismissed by tapping outside; it must be answered. "Enable Location" opens the
        // system settings screen, whose return onActivityResult handles with
        // LOCATION_SETTINGS_REQUEST_CODE. "Cancel" clears both auto-search flags, so later
        // permission and settings results follow the normal path.
        new AlertDialog.Builder(this)
                .setTitle("Location Required for Auto-Search")
                .setMessage("We found service '" + workTypeSelector.getText().toString() +
                        "' but need your location to find nearby workers. Please enable location services.")
                .setPositiveButton("Enable Location", (dialog, which) -> {
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                            LOCATION_SETTINGS_REQUEST_CODE);
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                    Toast.makeText(this, "Auto-search cancelled. Enable location to search for " +
                            workTypeSelector.getText().toString(), Toast.LENGTH_SHORT).show();
                    autoSearchTriggered = false;
                    isFromViewAllServices = false;
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Checks, in order, the network, a running search, loaded work types, the permission and the
     * location settings. Only after all five pass does it read the selector, turn the displayed
     * name into a Firestore key and start the query.
     */
    private void runSearch() {
        if (!isNetworkAvailable()) {
            showOfflineMessage();
            return;
        }

        if (isSearching) {
            Toast.makeText(this, "Search in progress... Please wait", Toast.LENGTH_SHORT).show();
            return;
        }

        if (workTypesList.isEmpty()) {
            Toast.makeText(this, "No work types available", Toast.LENGTH_SHORT).show();
            return;
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
            return;
        }

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY));

        LocationServices.getSettingsClient(this)
                .checkLocationSettings(builder.build())
                .addOnSuccessListener(this, locationSettingsResponse -> {
                    String currentText = workTypeSelector.getText().toString().trim();
                    String selectText = getString(R.string.select_work_type);

                    // Compares with both the localized placeholder and the English literal, so an
                    // unchosen selector is caught in either language.
                    if (selectText.equals(currentText) || "select work type".equalsIgnoreCase(currentText)) {
                        Toast.makeText(this, "Please select a work type first", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The lookup is exact and case-sensitive, so the selector text must equal a
                    // localized name loaded by loadWorkTypesFromResources. For example, a stored
                    // "electrician|electrician" gives the query value "electrician".
                    String workTypeData = workTypeIcons.get(currentText);
                    if (workTypeData == null || workTypeData.isEmpty()) {
                        Toast.makeText(this, "Invalid work type selected", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String[] parts = workTypeData.split("\\|");
                    if (parts.length != 2) {
                        Toast.makeText(this, "Invalid work type mapping", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String firestoreType = parts[0];
                    // Stored here so that pages loaded later by scrolling query the same type as
                    // this first page.
                    currentFirestoreKey = firestoreType;

                    Log.d(TAG, "🔍 Manual Searching: Display='" + currentText + "', Firestore='" + firestoreType + "'");

                    String newSearchType = firestoreType.toLowerCase(Locale.ROOT);

                    if (isSearching && currentSearchType.equals(newSearchType)) {
                        Toast.makeText(this, "Already searching for " + currentText, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    currentSearchType = newSearchType;
                    isSearching = true;
                    searchBtn.setEnabled(false);
                    searchBtn.setAlpha(0.5f);
                    searchBtn.setText("Searching...");

                    progressBar.setVisibility(View.VISIBLE);
                    tvNoResults.setVisibility(View.GONE);

                    if (userLat == 0.0 || userLng == 0.0) {
                        // The lambda captures firestoreType, so the search that runs after the
                        // location fix uses the type chosen now.
                        getUserLocation(() -> fetchWorkersByType(firestoreType));
                    } else {
                        fetchWorkersByType(firestoreType);
                    }
                })
                .addOnFailureListener(this, e -> showLocationDisabledMessage());
    }

    /**
     * Queries the first page of workers of one type; both search paths call it after
     * resetPagination, so lastVisibleDocument is null and the query starts at the beginning.
     */
    private void fetchWorkersByType(String workType) {
        Log.d(TAG, "Searching for workers: " + workType + " within " + maxDistanceKm + " km");

        Query query = firestore.collection("users")
                .whereEqualTo("role", "Worker")
                .whereEqualTo("type", workType)
                .limit(PAGE_SIZE);

        if (lastVisibleDocument != null) {
            query = query.startAfter(lastVisibleDocument);
        }

        query.get().addOnSuccessListener(queryDocumentSnapshots -> {
            // The search state is restored before the results are processed, so the button is
            // usable again even though rating lookups are still running.
            progressBar.setVisibility(View.GONE);
            isSearching = false;
            searchBtn.setEnabled(true);
            searchBtn.setAlpha(1.0f);
            searchBtn.setText("Search");

            // With no documents, hasMoreData stays true from the reset, but the scroll listener
            // also needs a non-empty allWorkers, so no paging follows.
            if (queryDocumentSnapshots.isEmpty()) {
                showNoResults();
                return;
            }

            List<DocumentSnapshot> documents = queryDocumentSnapshots.getDocuments();
            Log.d(TAG, "✅ Found " + documents.size() + " workers in initial search");

            if (!documents.isEmpty()) {
                lastVisibleDocument = documents.get(documents.size() - 1);
                Log.d(TAG, "📄 Set last document to: " + lastVisibleDocument.getId());
            }

            // Same rule as in loadMoreWorkers: only a full page of 5 suggests more documents.
            hasMoreData = documents.size() == PAGE_SIZE;
            Log.d(TAG, "📊 Has more data after initial search: " + hasMoreData);

            processWorkerDocuments(documents,false);

            // Show success message for auto-search
            if (autoSearchTriggered && isFromViewAllServices) {
                Toast.makeText(U_SearchActivity.this,
                        "Found " + documents.size() + " workers for " + workTypeSelector.getText().toString(),
                        Toast.LENGTH_SHORT).show();
                autoSearchTriggered = false;
                isFromViewAllServices = false; // Reset after successful search
            }
        }).addOnFailureListener(e -> {
            progressBar.setVisibility(View.GONE);
            isSearching = false;
            searchBtn.setEnabled(true);
            searchBtn.setAlpha(1.0f);
            searchBtn.setText("Search");
            handleFirestoreError(e);

            // Clearing both flags on failure lets a later permission or settings result take the
            // normal path again.
            if (autoSearchTriggered) {
                autoSearchTriggered = false;
                isFromViewAllServices = false;
            }
        });
    }

    /**
     * For each document it reads "location.lat" and "location.lng", measures the distance from the
     * user and keeps workers within maxDistanceKm whose ids have not been seen. For example,
     * 12,345 m becomes 12.345 km, kept with a 30 km radius but dropped with 10 km. The kept
     * workers start with a rating of 0 until fetchRatingsAndSortWorkers fills it in.
     */
    private void processWorkerDocuments(List<DocumentSnapshot> documents, boolean isLoadMore) {
        List<WorkerWithRating> newWorkers = new ArrayList<>();

        for (DocumentSnapshot doc : documents) {
            Map<String, Object> data = doc.getData();
            // Documents without data or without a location map are skipped silently and count
            // toward neither the results nor the no-results case.
            if (data == null) continue;

            Map<String, Object> loc = (Map<String, Object>) data.get("location");
            if (loc == null) continue;

            // A missing or unparseable coordinate becomes 0.0 through safeDouble.
            double lat = safeDouble(loc.get("lat"));
            double lng = safeDouble(loc.get("lng"));

            // distanceBetween writes the distance in metres into the first element and adds
            // bearings only when the array is longer.
            float[] results = new float[1];
            Location.distanceBetween(userLat, userLng, lat, lng, results);
            float distanceMeters = results[0];
            float distanceKm = distanceMeters / 1000.0f;

            if (distanceKm <= maxDistanceKm) {
                String workerId = doc.getId();

                // The id is recorded only for workers inside the radius, so a worker dropped for
                // distance is measured again if a later page returns it.
                if (loadedWorkerIds.contains(workerId)) {
                    Log.d(TAG, "⚠️ Skipping duplicate worker: " + workerId);
                    continue;
                }

                loadedWorkerIds.add(workerId);

                String username = doc.getString("fullName");
                String phone = doc.getString("phone");
                String address = doc.getString("address");
                String skill = doc.getString("type");
                String photoUrl = doc.getString("photoUrl");
                String price = valueToString(doc.get("price"));
                // A worker counts as online only when the "online" field exists and is exactly
                // true; a missing field, false or a non-boolean value shows offline.
                boolean isOnline = doc.contains("online") && Boolean.TRUE.equals(doc.getBoolean("online"));

                WorkerWithRating worker = new WorkerWithRating(
                        workerId, username, phone, address, skill, photoUrl, price,
                        isOnline, distanceKm, 0.0f
                );
                newWorkers.add(worker);
                Log.d(TAG, "👷 Added worker: " + username + " (" + workerId + ")");
            }
        }

        // A first page with nobody in range shows the no-results box. allWorkers stays empty from
        // the reset, so scrolling loads no further pages.
        if (newWorkers.isEmpty() && !isLoadMore) {
            showNoResults();
            return;
        }

        // A later page with nobody new in range changes nothing; the cursor has already moved past
        // it.
        if (newWorkers.isEmpty() && isLoadMore) {
            Log.d(TAG, "📭 No new workers found in load more");
            return;
        }

        Log.d(TAG, "📊 Processing " + newWorkers.size() + " new workers, isLoadMore: " + isLoadMore);

        // A fresh search replaces the list object, while a page load appends to it; only the new
        // workers are sent on for rating lookups.
        if (isLoadMore) {
            allWorkers.addAll(newWorkers);
        } else {
            allWorkers = newWorkers;
        }

        fetchRatingsAndSortWorkers(newWorkers, isLoadMore);
    }

    /**
     * Starts one review query per worker and counts completions, successes and errors alike. When
     * the last one finishes, all workers are sorted and the cards redrawn. For example, with 3
     * workers, 2 successes and 1 failure, the third completion triggers the sort. Firestore
     * delivers these listeners on the main thread, so the shared counter is updated one callback
     * at a time.
     */
    private void fetchRatingsAndSortWorkers(List<WorkerWithRating> workers, boolean isLoadMore) {
        if (workers.isEmpty()) return;

        // A one-element array lets the anonymous callbacks update the count, because captured
        // locals must be effectively final.
        final int[] completedRequests = {0};
        final int totalWorkers = workers.size();

        for (WorkerWithRating worker : workers) {
            fetchWorkerRating(worker, new RatingCallback() {
                @Override
                public void onRatingFetched(WorkerWithRating worker, float rating) {
                    worker.rating = rating;
                    completedRequests[0]++;

                    if (completedRequests[0] == totalWorkers) {
                        sortAllWorkersByRating();
                        updateWorkerCardsUI(isLoadMore);

                        // The summary toast appears only when the final completion is a success;
                        // if the last lookup fails, the cards are still drawn but no toast is
                        // shown.
                        if (!isLoadMore) {
                            Toast.makeText(U_SearchActivity.this,
                                    "Found " + allWorkers.size() + " workers nearby" +
                                            (hasMoreData ? " (scroll for more)" : ""),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(U_SearchActivity.this,
                                    "Loaded " + workers.size() + " more workers",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onError(WorkerWithRating worker) {
                    worker.rating = 0.0f;
                    completedRequests[0]++;

                    if (completedRequests[0] == totalWorkers) {
                        sortAllWorkersByRating();
                        updateWorkerCardsUI(isLoadMore);
                    }
                }
            });
        }
    }

    /**
     * Orders by average rating, highest first, with ties broken by shorter distance. For example,
     * (4.5, 8 km), (4.5, 3 km) and (5.0, 12 km) sort as 5.0/12, then 4.5/3, then 4.5/8.
     */
    private void sortAllWorkersByRating() {
        Collections.sort(allWorkers, (w1, w2) -> {
            if (w1.rating != w2.rating) {
                return Float.compare(w2.rating, w1.rating);
            }
            return Float.compare(w1.distance, w2.distance);
        });

        Log.d(TAG, "📊 Sorted " + allWorkers.size() + " workers by rating");
        for (WorkerWithRating w : allWorkers) {
            Log.d(TAG, "👷 " + w.username + " - Rating: " + w.rating + ", Distance: " + w.distance + "km");
        }
    }

    /**
     * Reads every document under ratings/{uid}/reviews and averages their "rating" fields;
     * documents without the field are left out, and no reviews at all gives 0. For example, 5, 4
     * and "3" give 12 / 3 = 4.0.
     */
    private void fetchWorkerRating(WorkerWithRating worker, RatingCallback callback) {
        firestore.collection("ratings").document(worker.uid)
                .collection("reviews")
                .get()
                .addOnSuccessListener(querySnapshot -> {
                    double total = 0;
                    int count = 0;

                    for (QueryDocumentSnapshot doc : querySnapshot) {
                        Object ratingObj = doc.get("rating");
                        if (ratingObj != null) {
                            // A value that is present but unparseable counts as 0 and still adds
                            // to the count, so 5 and "abc" average to 2.5.
                            double r = safeDouble(ratingObj);
                            total += r;
                            count++;
                        }
                    }

                    float average = (count > 0) ? (float) (total / count) : 0.0f;
                    callback.onRatingFetched(worker, average);
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "❌ Error fetching rating for worker " + worker.uid + ": " + e.getMessage());
                    callback.onError(worker);
                });
    }

    /**
     * A fresh search clears the cards first. A page load keeps the existing cards and goes through
     * the whole sorted list, and addWorkerCard skips uids already shown, so new workers are
     * appended below in their sorted order while earlier cards keep their places.
     */
    private void updateWorkerCardsUI(boolean isLoadMore) {
        if (!isLoadMore) {
            matchDataLayout.removeAllViews();
        }

        Log.d(TAG, "🎨 Updating UI with " + allWorkers.size() + " workers, isLoadMore: " + isLoadMore);

        for (WorkerWithRating item : allWorkers) {
            addWorkerCard(item);
        }

        if (hasMoreData) {
            Log.d(TAG, "⬇️ More data available, user can scroll to load more");
        } else {
            Log.d(TAG, "✅ All data loaded");
            // The spinner is hidden once the last page is in; when more data remains it stays
            // under the control of loadMoreWorkers.
            loadMoreContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Scans the existing cards for one tagged with this uid and returns if it finds one, so each
     * worker gets at most one card.
     */
    private void addWorkerCard(WorkerWithRating item) {
        for (int i = 0; i < matchDataLayout.getChildCount(); i++) {
            View existingView = matchDataLayout.getChildAt(i);
            if (existingView.getTag() != null && existingView.getTag().equals(item.uid)) {
                Log.d(TAG, "⚠️ Card already exists for worker: " + item.uid);
                return;
            }
        }

        // Inflating with attachToRoot false applies the container's layout parameters without
        // adding the view; addView at the end places it after the existing cards.
        View card = getLayoutInflater().inflate(R.layout.worker_card, matchDataLayout, false);
        card.setTag(item.uid);

        MaterialCardView cardView = card.findViewById(R.id.rootCard);
        ImageView imgWorker = card.findViewById(R.id.workerImage);
        TextView tvUsername = card.findViewById(R.id.tvUsername);
        TextView tvPhone = card.findViewById(R.id.tvPhone);
        TextView tvSkill = card.findViewById(R.id.tvSkill);
        TextView tvLocation = card.findViewById(R.id.tvLocation);
        TextView tvDistance = card.findViewById(R.id.tvDistance);
        TextView tvPrice = card.findViewById(R.id.tvPrice);
        TextView tvAvailability = card.findViewById(R.id.tvAvailability);
        MaterialButton btnBook = card.findViewById(R.id.btnBook);
        ImageView icAvailability = card.findViewById(R.id.icAvailability);
        LinearLayout ratingRow = card.findViewById(R.id.ratingRow);

        // A null photo URL or the value "default" loads null, which makes Glide show the avatar
        // drawable.
        Glide.with(this)
                .load(item.photoUrl != null && !"default".equals(item.photoUrl) ? item.photoUrl : null)
                .placeholder(R.drawable.avtar)
                .error(R.drawable.avtar)
                .into(imgWorker);

        tvUsername.setText(item.username != null ? item.username : "Unknown");
        tvPhone.setText(item.phone != null ? item.phone : "N/A");
        tvSkill.setText(item.skill != null ? item.skill : "-");
        tvLocation.setText(item.address != null ? item.address : "N/A");
        // Shows one decimal in the device locale, so 12.345 becomes "12.3 km" (or "12,3 km" where
        // a comma is the decimal mark).
        tvDistance.setText(String.format(Locale.getDefault(), "%.1f km", item.distance));
        // The price comes from valueToString, which already turns a missing field into "0", so the
        // null check here only covers a null set directly on the object.
        tvPrice.setText("₹" + (item.price != null ? item.price : "0"));

        if (item.isOnline) {
            tvAvailability.setText("Online");
            tvAvailability.setTextColor(ContextCompat.getColor(this, R.color.statusGood));
            icAvailability.setImageResource(R.drawable.online_icon);
            cardView.setBackgroundResource(R.drawable.bg_card_online);
        } else {
            tvAvailability.setText("Offline");
            tvAvailability.setTextColor(ContextCompat.getColor(this, R.color.textSecondary));
            icAvailability.setImageResource(R.drawable.offline_icon);
            cardView.setBackgroundResource(R.drawable.bg_card_offline);
        }

        displayStarRating(ratingRow, item.rating);

        // Hands the worker's details and the searcher's coordinates to the profile screen for
        // booking.
        btnBook.setOnClickListener(v -> {
            Intent intent = new Intent(U_SearchActivity.this, U_WorkerProfileActivity.class);
            intent.putExtra("workerId", item.uid);
            intent.putExtra("workerName", item.username);
            intent.putExtra("price", item.price);
            intent.putExtra("workerType", item.skill);
            intent.putExtra("userLat", userLat);
            intent.putExtra("userLng", userLng);
            startActivity(intent);
        });

        matchDataLayout.addView(card);
        Log.d(TAG, "✅ Added card for worker: " + item.username + " (Rating: " + item.rating + ")");
    }

    /**
     * Fills tvNoResults with a title formatted from the lowercased selector text and the radius
     * cut to an int, plus a tip, then styles it as a centred box 90% of the screen width and 100
     * dp tall.
     */
    private void showNoResults() {
        String workTypeLower = workTypeSelector.getText().toString().toLowerCase();
        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append(getString(R.string.no_results_title, workTypeLower, (int) maxDistanceKm)).append("\n");
        messageBuilder.append("\n");
        messageBuilder.append(getString(R.string.no_results_tip_1));

        String message = messageBuilder.toString();
        tvNoResults.setText(message);
        tvNoResults.setVisibility(View.VISIBLE);
        // Padding is given in raw pixels, and setTextSize without a unit means sp.
        tvNoResults.setPadding(32, 32, 32, 32);
        tvNoResults.setBackgroundResource(R.drawable.no_results_box);
        tvNoResults.setTextColor(ContextCompat.getColor(this, R.color.primary_text));
        tvNoResults.setTextSize(16);
        tvNoResults.setGravity(Gravity.CENTER);

        // For example, a screen 1080 px wide gives a box 972 px wide.
        int boxWidth = (int)(getResources().getDisplayMetrics().widthPixels * 0.90);
        int fixedHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());

        ViewGroup.LayoutParams params = tvNoResults.getLayoutParams();
        params.width = boxWidth;
        params.height = fixedHeight;
        tvNoResults.setLayoutParams(params);

        ViewGroup parent = (ViewGroup) tvNoResults.getParent();
        // Horizontal centring is set through the parent's own LayoutParams type, so the cast
        // matches whichever container holds the view; any other parent type keeps its default
        // placement.
        if (parent instanceof LinearLayout) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvNoResults.getLayoutParams();
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            tvNoResults.setLayoutParams(lp);
        } else if (parent instanceof FrameLayout) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tvNoResults.getLayoutParams();
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            tvNoResults.setLayoutParams(lp);
        }
    }

    /**
     * Load work types from string resources with their Firestore key mapping
     */
    private void loadWorkTypesFromResources() {
        // For each key with a string resource, it adds the localized name to the selector list and
        // records its Firestore key in workTypeIcons (as "firestoreKey|resourceName") and
        // workTypeToFirestoreMap. Keys without a resource are skipped, and the three collections
        // are cleared first so a second call does not duplicate entries.
        String[] workTypeKeys = {
                "plumber", "electrician", "cleaner", "painter", "carpenter",
                "mason", "mechanic", "gardner", "ac_technician", "welder",
                "driver", "cook", "beautician", "computer_repair",
                "tv_repair", "furniture_repair", "pest_control", "worker",
                "photographer", "architect", "farmer", "security_guard",
                "housemaid", "driving_trainer", "yoga_trainer",
                "interior_designer", "cctv_installation", "fridge_technician",
                "tutor", "washing_machine_repair"
        };

        workTypesList.clear();
        workTypeIcons.clear();
        workTypeToFirestoreMap.clear();

        for (String originalKey : workTypeKeys) {
            try {
                int resId = getResources().getIdentifier(originalKey, "string", getPackageName());
                if (resId != 0) {
                    String localizedName = getString(resId);
                    workTypesList.add(localizedName);

                    String firestoreKey;
                    String resourceName;

                    // Map resource keys to Firestore keys
                    String keyLower = originalKey.toLowerCase();
                    if (keyLower.contains("plumber")) {
                        firestoreKey = "plumber";
                        resourceName = "plumber";
                    } else if (keyLower.contains("electric")) {
                        firestoreKey = "electrician";
                        resourceName = "electrician";
                    } else if (keyLower.contains("clean")) {
                        firestoreKey = "cleaner";
                        resourceName = "cleaner";
                    } else if (keyLower.contains("paint")) {
                        firestoreKey = "painter";
                        resourceName = "painter";
                    } else if (keyLower.contains("carpent")) {
                        firestoreKey = "carpenter";
                        resourceName = "carpenter";
                    } else if (keyLower.contains("mason")) {
                        firestoreKey = "mason";
                        resourceName = "mason";
                    } else if (keyLower.contains("mech")) {
                        firestoreKey = "mechanic";
                        resourceName = "mechanic";
                    } else if (keyLower.contains("gardn")) {
                        firestoreKey = "gardner";
                        resourceName = "gardner";
                    } else if (keyLower.contains("ac_technician")) {
                        // Firestore keys use spaces where resource keys use underscores:
                        // "ac_technician" is stored as "ac technician|ac_technician".
                        firestoreKey = "ac technician";
                        resourceName = "ac_technician";
                    } else if (keyLower.contains("weld")) {
                        firestoreKey = "welder";
                        resourceName = "welder";
                    } else if (keyLower.equals("driver")) {
                        firestoreKey = "driver";
                        resourceName = "driver";
                    } else if (keyLower.contains("cook")) {
                        firestoreKey = "cook";
                        resourceName = "chef";
                    } else if (keyLower.contains("beaut")) {
                        firestoreKey = "beautician";
                        resourceName = "beautician";
                    } else if (keyLower.contains("computer_repair")) {
                        firestoreKey = "computer repair";
                        resourceName = "computer_repair";
                    } else if (keyLower.contains("tv_repair")) {
                        firestoreKey = "tv repair";
                        resourceName = "tv_repair";
                    } else if (keyLower.contains("furniture_repair")) {
                        firestoreKey = "furniture repair";
                        resourceName = "furniture_repair";
                    } else if (keyLower.contains("pest_control")) {
                        firestoreKey = "pest control";
                        resourceName = "pest_control";
                    } else if (keyLower.contains("worker")) {
                        firestoreKey = "worker";
                        resourceName = "worker";
                    } else if (keyLower.contains("photograph")) {
                        firestoreKey = "photographer";
                        resourceName = "photographer";
                    } else if (keyLower.contains("architect")) {
                        firestoreKey = "architect";
                        resourceName = "architech";
                    } else if (keyLower.contains("farmer")) {
                        firestoreKey = "farmer";
                        resourceName = "farmer";
                    } else if (keyLower.contains("security")) {
                        firestoreKey = "security guard";
                        resourceName = "security";
                    } else if (keyLower.contains("housemaid")) {
                        firestoreKey = "housemaid";
                        resourceName = "housemaid";
                    } else if (keyLower.contains("driving_trainer")) {
                        firestoreKey = "driving trainer";
                        resourceName = "driving_trainer";
                    } else if (keyLower.contains("yoga_trainer")) {
                        firestoreKey = "yoga trainer";
                        resourceName = "yoga_trainer";
                    } else if (keyLower.contains("interior_designer")) {
                        firestoreKey = "interior designer";
                        resourceName = "interior_designer";
                    } else if (keyLower.contains("washing_machine_repair")) {
                        firestoreKey = "washing machine repair";
                        resourceName = "washing_machine_repair";
                    } else if (keyLower.contains("cctv_installation")) {
                        firestoreKey = "cctv installation";
                        resourceName = "cctv_installation";
                    } else if (keyLower.contains("fridge_technician")) {
                        firestoreKey = "fridge technician";
                        resourceName = "fridge_repair";
                    } else if (keyLower.contains("tutor")) {
                        firestoreKey = "tutor";
                        resourceName = "tutor_teacher";
                    } else {
                        firestoreKey = "default_work";
                        resourceName = "default_work";
                    }

                    // Only the first half of this value is read in this class; the whole map is
                    // also passed to WorkTypeAdapter.
                    workTypeIcons.put(localizedName, firestoreKey + "|" + resourceName);
                    workTypeToFirestoreMap.put(localizedName, firestoreKey);
                    // Also map the resource key
                    workTypeToFirestoreMap.put(originalKey, firestoreKey);
                }
            } catch (Exception e) {
                Log.e(TAG, "❌ Error getting string resource for: " + originalKey, e);
            }
        }

        // A new adapter replaces any earlier one every time the work types are reloaded.
        workTypeAdapter = new WorkTypeAdapter(workTypesList, workTypeIcons, this);
    }

    /**
     * Draws five stars: the integer part gives the full stars, and a fractional part from 0.25 up
     * to, but not including, 0.75 adds one half star. For example, 3.6 gives 3 full, 1 half and 1
     * outline; 3.8 gives 3 full and 2 outline. A rating of exactly 0 fills all five.
     */
    private void displayStarRating(LinearLayout ratingRow, float rating) {
        ratingRow.removeAllViews();

        int fullStars = (int) rating;
        float decimalPart = rating - fullStars;
        boolean hasHalfStar = decimalPart >= 0.25 && decimalPart < 0.75;

        for (int i = 1; i <= 5; i++) {
            ImageView star = new ImageView(this);

            if (rating == 0) {
                star.setImageResource(R.drawable.ic_star_filled_yellow);
            } else if (i <= fullStars) {
                star.setImageResource(R.drawable.ic_star_filled_yellow);
            } else if (i == fullStars + 1 && hasHalfStar) {
                star.setImageResource(R.drawable.ic_star_half_yellow);
            } else {
                star.setImageResource(R.drawable.ic_star_outline_gray);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(0, 0, 0, 0);

            star.setPadding(0, 0, 0, 0);
            star.setAdjustViewBounds(true);
            star.setLayoutParams(params);
            ratingRow.addView(star);
        }
    }

    /**
     * Opens a new bottom sheet each time, sharing one adapter, and lets the search field filter
     * the adapter's list as the user types.
     */
    private void showWorkTypeBottomSheet() {
        if (workTypeAdapter == null) {
            // On this path the adapter gets a copy of the list; the adapter built in
            // loadWorkTypesFromResources receives the field itself.
            workTypeAdapter = new WorkTypeAdapter(new ArrayList<>(workTypesList), workTypeIcons, this);
        }

        if (workTypesList.isEmpty()) {
            Toast.makeText(this, "Work types not loaded yet", Toast.LENGTH_SHORT).show();
            return;
        }

        bottomSheetDialog = new BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.dialog_worktype_selector, null);
        bottomSheetDialog.setContentView(sheetView);

        // The inflated view's parent is the sheet container that BottomSheetBehavior controls. A
        // peek height of 90% of the screen, for example 1800 px on a 2000 px display, opens the
        // sheet almost fully expanded.
        View parent = (View) sheetView.getParent();
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(parent);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        behavior.setPeekHeight((int)(screenHeight * 0.9));

        RecyclerView recycler = sheetView.findViewById(R.id.recyclerWorkTypes);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(workTypeAdapter);

        EditText searchBar = sheetView.findViewById(R.id.etSearchWorkType);
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (workTypeAdapter != null) {
                    workTypeAdapter.filter(s.toString());
                }
            }
            @Override public void afterTextChanged(Editable s) { }
        });

        bottomSheetDialog.show();
    }

    @Override
    public void onWorkTypeClick(String workType) {
        // Don't trigger auto-search when manually clicking work type
        workTypeSelector.setText(workType);
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
            bottomSheetDialog.dismiss();
        }
    }

    /**
     * Asks for fine location when it has not been granted; when it has, the settings check runs.
     * That check only refreshes the location, and a search resumes only through the routing in
     * onRequestPermissionsResult.
     */
    private void requestLocationPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE);
        } else {
            checkLocationEnabled();
        }
    }

    /**
     * Sets userLat/userLng from the last known location, or from the first fix of a new
     * high-accuracy request (every 10 s, fastest 5 s) when none is cached, then runs the optional
     * callback once. A null callback only refreshes the location text.
     */
    private void getUserLocation(Runnable onSuccessCallback) {
        fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
            if (location != null) {
                userLat = location.getLatitude();
                userLng = location.getLongitude();
                updateLocationText();
                if (onSuccessCallback != null) {
                    onSuccessCallback.run();
                }
            } else {
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(10000);
                locationRequest.setFastestInterval(5000);

                LocationCallback callback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        if (locationResult != null && locationResult.getLastLocation() != null) {
                            userLat = locationResult.getLastLocation().getLatitude();
                            userLng = locationResult.getLastLocation().getLongitude();
                            updateLocationText();
                            if (onSuccessCallback != null) {
                                onSuccessCallback.run();
                            }
                            fusedLocationClient.removeLocationUpdates(this);
                        }
                    }
                };
                fusedLocationClient.requestLocationUpdates(locationRequest, callback, null);
                // Each call that reaches this branch overwrites firstFixCallback, so onDestroy
                // cancels only the latest pending request.
                firstFixCallback = callback;
            }
        });
    }

    /**
     * Shows the first address line from the geocoder for the current coordinates, or the raw
     * coordinates when no address is found or the lookup throws.
     */
    private void updateLocationText() {
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(userLat, userLng, 1);
            if (addresses != null && !addresses.isEmpty()) {
                tvCurrentLocation.setText(addresses.get(0).getAddressLine(0));
            } else {
                tvCurrentLocation.setText("Lat: " + userLat + ", Lng: " + userLng);
            }
        } catch (Exception e) {
            tvCurrentLocation.setText("Lat: " + userLat + ", Lng: " + userLng);
        }
    }

    /**
     * Finds the option that matches the current radius by parsing its number: "20 km" gives 20,
     * which equals 20.0, so index 2 is preselected. A radius that matches no option gives -1,
     * meaning nothing is preselected.
     */
    private void showFilterDialog() {
        String[] options = {"5 km", "10 km", "20 km", "30 km", "50 km"};
        int checkedItem = -1;
        for (int i = 0; i < options.length; i++) {
            if (maxDistanceKm == Integer.parseInt(options[i].replace(" km", ""))) {
                checkedItem = i;
                break;
            }
        }

        // Choosing an option changes maxDistanceKm at once, so Cancel puts this value back.
        double previousDistanceKm = maxDistanceKm;
        new AlertDialog.Builder(this)
                .setTitle("Filter by Distance")
                .setSingleChoiceItems(options, checkedItem, (dialog, which) -> {
                    switch (which) {
                        case 0: maxDistanceKm = 5; break;
                        case 1: maxDistanceKm = 10; break;
                        case 2: maxDistanceKm = 20; break;
                        case 3: maxDistanceKm = 30; break;
                        case 4: maxDistanceKm = 50; break;
                    }
                })
                .setPositiveButton("Apply", (dialog, which) -> {
                    Toast.makeText(U_SearchActivity.this, "Filter applied: " + (int)maxDistanceKm + " km", Toast.LENGTH_SHORT).show();
                    if (!isSearching) {
                        resetPagination();
                        runSearch();
                    } else {
                        Toast.makeText(U_SearchActivity.this, "Search in progress... New filter will apply to next search", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", (dialog, which) -> maxDistanceKm = previousDistanceKm)
                .show();
    }

    /**
     * Opens the full-screen Places autocomplete, asking for the id, name, coordinates and address.
     * The chosen place returns to onActivityResult under AUTOCOMPLETE_REQUEST_CODE, and any
     * exception while building the intent shows a toast.
     */
    private void startAutocomplete() {
        try {
            List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS);
            Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                    .build(this);
            startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);
        } catch (Exception e) {
            Log.e(TAG, "Autocomplete error: " + e.getMessage());
            Toast.makeText(this, "Location search unavailable. Please check your connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True only when there is an active network and it reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Compares the current state with the last one. Going from offline to online shows a green
     * banner for 1000 ms, hiding it only if the device is still online then. Being offline shows
     * the offline banner on every call.
     */
    private void checkConnectivity() {
        boolean isOnline = isNetworkAvailable();
        if (isOnline) {
            if (!wasOnline) {
                showOnlineBanner();
                new Handler().postDelayed(() -> {
                    if (isNetworkAvailable()) {
                        hideConnectivityBanner();
                    }
                }, 1000);
            }
            wasOnline = true;
        } else {
            showOfflineBanner();
            wasOnline = false;
        }
    }

    /**
     * runOnUiThread runs the view updates at once on the main thread, or posts them there from any
     * other thread.
     */
    private void showOnlineBanner() {
        runOnUiThread(() -> {
            tvOfflineStatus.setText("✅ You're back online");
            tvOfflineStatus.setBackgroundColor(ContextCompat.getColor(this, R.color.statusGood));
            layoutOfflineBanner.setVisibility(View.VISIBLE);
        });
    }

    private void showOfflineBanner() {
        runOnUiThread(() -> {
            tvOfflineStatus.setText("📶 You're offline - No internet connection");
            tvOfflineStatus.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
            layoutOfflineBanner.setVisibility(View.VISIBLE);
        });
    }

    private void hideConnectivityBanner() {
        runOnUiThread(() -> layoutOfflineBanner.setVisibility(View.GONE));
    }

    private void showOfflineMessage() {
        Toast.makeText(this, "📶 You're offline - Please check your internet connection", Toast.LENGTH_LONG).show();
    }

    /**
     * A dialog that must be answered. "Enable Location" opens the system settings, whose return is
     * handled in onActivityResult; "Cancel" only explains why location is needed.
     */
    private void showLocationDisabledMessage() {
        new AlertDialog.Builder(this)
                .setTitle("Location Required")
                .setMessage("Please enable location services to use this feature. We need your location to find nearby workers.")
                .setPositiveButton("Enable Location", (dialog, which) -> {
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                            LOCATION_SETTINGS_REQUEST_CODE);
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                    Toast.makeText(this, "Location is required to search for workers", Toast.LENGTH_SHORT).show();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Used outside the automatic search: a successful settings check only refreshes the location,
     * and a failed one shows the location-disabled dialog.
     */
    private void checkLocationEnabled() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY));

        LocationServices.getSettingsClient(this)
                .checkLocationSettings(builder.build())
                .addOnSuccessListener(this, locationSettingsResponse -> getUserLocation(null))
                .addOnFailureListener(this, e -> showLocationDisabledMessage());
    }

    /**
     * A message that mentions "index" and contains a console link has the link cut out up to the
     * next space or the end of the message, and a dialog offers to open it in a browser. An index
     * message without such a link shows nothing. Every other error shows a toast and a failure
     * line in tvNoResults.
     */
    private void handleFirestoreError(Exception e) {
        if (e.getMessage() != null && e.getMessage().contains("index")) {
            String errorMessage = e.getMessage();
            if (errorMessage.contains("https://console.firebase.google.com")) {
                int start = errorMessage.indexOf("https://");
                int end = errorMessage.indexOf(" ", start);
                String indexUrl = end == -1 ? errorMessage.substring(start) : errorMessage.substring(start, end);

                new AlertDialog.Builder(this)
                        .setTitle("Index Required")
                        .setMessage("This search requires a Firestore index. Click 'Create Index' to automatically set it up (takes 2-3 minutes).")
                        .setPositiveButton("Create Index", (dialog, which) -> {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(indexUrl));
                            startActivity(intent);
                            Toast.makeText(this, "Index creation started. Please wait 2-3 minutes then try again.", Toast.LENGTH_LONG).show();
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        } else {
            Toast.makeText(this, "Error searching: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Firestore error", e);
            tvNoResults.setText("❌ Search failed. Please check your connection and try again.");
            tvNoResults.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An accepted place sets the coordinates when present, shows its address and starts a new
        // search from the first page. If the place has no coordinates, the old ones stay in use
        // while the new address is displayed. A cancelled screen does nothing.
        if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                if (place.getLatLng() != null) {
                    userLat = place.getLatLng().latitude;
                    userLng = place.getLatLng().longitude;
                }
                tvCurrentLocation.setText(place.getAddress());
                resetPagination();
                runSearch();
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR && data != null) {
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.e(TAG, "Autocomplete error: " + status.getStatusMessage());
                Toast.makeText(this, "Error selecting place: " + status.getStatusMessage(), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == LOCATION_SETTINGS_REQUEST_CODE) {
            // The system settings screen never answers RESULT_OK, so whether location is on now
            // decides.
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Either the GPS or the network provider being on counts as location enabled.
            // autoSearchTriggered then decides whether to resume the automatic search or only
            // refresh the location.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                if (autoSearchTriggered) {
                    getUserLocationForAutoSearch();
                } else {
                    getUserLocation(null);
                }
            } else {
                if (autoSearchTriggered) {
                    Toast.makeText(this, "Auto-search cancelled. Enable location to search.", Toast.LENGTH_SHORT).show();
                    autoSearchTriggered = false;
                    isFromViewAllServices = false;
                } else {
                    showLocationDisabledMessage();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, because only fine location is requested. A denial also
        // cancels any automatic search, so later results take the normal path.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (autoSearchTriggered) {
                    checkLocationEnabledForAutoSearch();
                } else {
                    checkLocationEnabled();
                }
            } else {
                Toast.makeText(this, "Location permission is required to find nearby workers", Toast.LENGTH_SHORT).show();
                if (autoSearchTriggered) {
                    autoSearchTriggered = false;
                    isFromViewAllServices = false;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops pending searchHandler tasks, cancels a location request still waiting for its
        // first fix and unregisters the connectivity receiver, logging any error from the
        // unregister call.
        super.onDestroy();
        if (searchHandler != null) {
            searchHandler.removeCallbacksAndMessages(null);
        }
        if (firstFixCallback != null) {
            fusedLocationClient.removeLocationUpdates(firstFixCallback);
        }
        if (connectivityReceiver != null) {
            try {
                unregisterReceiver(connectivityReceiver);
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering connectivity receiver: " + e.getMessage());
            }
        }
    }

    /**
     * fetchWorkerRating calls exactly one of these methods per worker, and the counter in
     * fetchRatingsAndSortWorkers depends on that.
     */
    private interface RatingCallback {
        void onRatingFetched(WorkerWithRating worker, float rating);
        void onError(WorkerWithRating worker);
    }

    /**
     * A non-static inner class, so it can call the activity's checkConnectivity on every
     * connectivity broadcast.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkConnectivity();
        }
    }

    /**
     * Numbers convert directly and anything else is parsed from its string form; null or text that
     * cannot be parsed gives 0.0. For example, "4.5" gives 4.5 and "n/a" gives 0.0.
     */
    private static double safeDouble(Object o) {
        try {
            if (o instanceof Number) return ((Number) o).doubleValue();
            if (o != null) return Double.parseDouble(String.valueOf(o));
        } catch (Exception ignored) {}
        return 0.0;
    }

    /**
     * Missing prices show as "0", and numbers are cut to whole units, so 499.9 becomes "499";
     * strings pass through unchanged.
     */
    private static String valueToString(Object v) {
        if (v == null) return "0";
        if (v instanceof Number) return String.valueOf(((Number) v).longValue());
        return String.valueOf(v);
    }

    /**
     * Mutable holder for one search result: distance is in kilometres, measured in
     * processWorkerDocuments, and rating starts at 0 until fetchRatingsAndSortWorkers writes the
     * average.
     */
    private static class WorkerWithRating {
        String uid, username, phone, address, skill, photoUrl, price;
        boolean isOnline;
        float distance;
        float rating;

        WorkerWithRating(String uid, String username, String phone, String address,
                         String skill, String photoUrl, String price, boolean isOnline,
                         float distance, float rating) {
            this.uid = uid;
            this.username = username;
            this.phone = phone;
            this.address = address;
            this.skill = skill;
            this.photoUrl = photoUrl;
            this.price = price;
            this.isOnline = isOnline;
            this.distance = distance;
            this.rating = rating;
        }
    }
}
