/*
 * Shows every document in the Firestore "workTypes" collection as a two-column grid of cards,
 * most-booked first, and lets the user narrow the grid by typing. onCreate sets up the views and
 * fills serviceKeyMap, then starts a one-shot asynchronous load and attaches a text watcher. The
 * load fills fullList, and both the filter and the initial display redraw the grid from that list.
 * Each card's image and label come from the service name. Tapping a card resolves a lowercase
 * search key through serviceKeyMap and a fallback table, then opens U_SearchActivity with that
 * key. Every redraw clears the container first, so it only ever holds one rendering.
 */
package com.galvenia.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewAllServicesActivity extends BaseActivity {

    private FirebaseFirestore db;
    private CollectionReference workTypeRef;
    private LinearLayout allServicesContainer;
    private Toolbar toolbar;
    private EditText searchInput;
    /**
     * The unfiltered results of the last successful load, in query order. Filtering reads this
     * list but never changes it, so clearing the search box brings back the whole grid. It stays
     * empty until the load callback runs, so typing before then yields "No services found".
     */
    private final List<QueryDocumentSnapshot> fullList = new ArrayList<>();
    /**
     * Maps a label to the lowercase key handed to the search screen. Keys are current-locale
     * resource strings, fixed Hindi labels and lowercase English names. Every value is one of the
     * lowercase names that getServiceImage and getLocalizedServiceName switch on. Lookups are
     * exact, so case and spacing must match.
     */
    private final Map<String, String> serviceKeyMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_all_services);

        // Initialize views
        toolbar = findViewById(R.id.toolbar);
        allServicesContainer = findViewById(R.id.allServicesContainer);
        searchInput = findViewById(R.id.searchInput);

        // Setup toolbar
        setSupportActionBar(toolbar);
        // The up arrow shown here is handled by onSupportNavigateUp further down.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.all_services));

        // Initialize Firebase
        db = FirebaseFirestore.getInstance();
        // The map is filled before the load starts, and the load's callbacks only run after
        // onCreate returns. So serviceKeyMap is complete before any card exists to be tapped.
        workTypeRef = db.collection("workTypes");

        // Initialize service name mapping
        initializeServiceKeyMap();

        // Load all services
        loadAllServices();

        // Setup search functionality
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Called on every edit. Trimming makes "  plumb " behave like "plumb", and
                // whitespace-only input counts as empty, which redisplays the full list.
                filterServices(s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Fills serviceKeyMap in three groups: resource labels, fixed Hindi labels, then English
     * names. A later put with the same text as an earlier key replaces it. The resource group
     * pairs R.string.teacher with "tutor" and R.string.event with "event planner". That mirrors
     * getLocalizedServiceName, so a displayed label maps back to the name it came from.
     */
    private void initializeServiceKeyMap() {
        serviceKeyMap.put(getString(R.string.plumber), "plumber");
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
        serviceKeyMap.put(getString(R.string.teacher), "tutor");
        serviceKeyMap.put(getString(R.string.laundry), "laundry");
        serviceKeyMap.put(getString(R.string.housemaid), "housemaid");
        serviceKeyMap.put(getString(R.string.event), "event planner");
        serviceKeyMap.put(getString(R.string.yoga_trainer), "yoga trainer");
        serviceKeyMap.put(getString(R.string.interior_designer), "interior designer");
        serviceKeyMap.put(getString(R.string.cctv_installation), "cctv installation");
        serviceKeyMap.put(getString(R.string.driving_trainer), "driving trainer");
        serviceKeyMap.put(getString(R.string.fridge_technician), "fridge technician");
        serviceKeyMap.put(getString(R.string.washing_machine_repair), "washing machine repair");

        // Add Hindi variants
        serviceKeyMap.put("प्लंबर", "plumber");
        serviceKeyMap.put("इलेक्ट्रीशियन", "electrician");
        serviceKeyMap.put("क्लीनर", "cleaner");
        serviceKeyMap.put("\u092c\u0922\u093c\u0908", "carpenter");
        serviceKeyMap.put("राज मिस्त्री", "mason");
        serviceKeyMap.put("मैकेनिक", "mechanic");
        serviceKeyMap.put("माली", "gardner");
        serviceKeyMap.put("एसी टेक्नीशियन", "ac technician");
        serviceKeyMap.put("वेल्डर", "welder");
        serviceKeyMap.put("ड्राइवर", "driver");
        serviceKeyMap.put("रसोइया", "cook");
        serviceKeyMap.put("दर्जी", "tailor");
        serviceKeyMap.put("ब्यूटीशियन", "beautician");
        serviceKeyMap.put("कंप्यूटर रिपेयर", "computer repair");
        serviceKeyMap.put("मोबाइल रिपेयर", "mobile repair");
        serviceKeyMap.put("टीवी रिपेयर", "tv repair");
        serviceKeyMap.put("फर्नीचर रिपेयर", "furniture repair");
        serviceKeyMap.put("पेस्ट कंट्रोल", "pest control");
        serviceKeyMap.put("पैकर मूवर", "packer mover");
        serviceKeyMap.put("\u092e\u091c\u093c\u0926\u0942\u0930", "worker");
        serviceKeyMap.put("फोटोग्राफर", "photographer");
        serviceKeyMap.put("वास्तुकार", "architect");
        serviceKeyMap.put("किसान", "farmer");
        serviceKeyMap.put("बच्चों की देखभाल", "childcare");
        serviceKeyMap.put("सुरक्षा गार्ड", "security guard");
        serviceKeyMap.put("ट्यूटर / शिक्षक", "tutor");
        serviceKeyMap.put("\u0915\u092a\u0921\u093c\u0947 \u0927\u094b\u0928\u0947 \u0915\u0940 \u0938\u0947\u0935\u093e", "laundry");
        serviceKeyMap.put("नौकरानी / घरेलू सहायक", "housemaid");
        serviceKeyMap.put("इवेंट प्लानर", "event planner");
        serviceKeyMap.put("योग प्रशिक्षक / फिटनेस कोच", "yoga trainer");
        serviceKeyMap.put("\u0907\u0902\u091f\u0940\u0930\u093f\u092f\u0930 \u0921\u093f\u091c\u093c\u093e\u0907\u0928\u0930", "interior designer");
        serviceKeyMap.put("सीसीटीवी", "cctv installation");
        serviceKeyMap.put("ड्राइविंग ट्रेनर", "driving trainer");
        serviceKeyMap.put("फ्रिज तकनीशियन", "fridge technician");
        serviceKeyMap.put("वॉशिंग मशीन मरम्मत", "washing machine repair");

        // Add English variants
        serviceKeyMap.put("plumber", "plumber");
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

    private void loadAllServices() {
        // Firestore leaves out documents that lack the field used in orderBy, so only work types
        // with a book_number are listed, highest count first.
        workTypeRef.orderBy("book_number", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(querySnapshot -> {
                    // Both the list and the container are reset before refilling, so a repeated
                    // load replaces results instead of appending duplicates.
                    fullList.clear();
                    allServicesContainer.removeAllViews();

                    // Store all services
                    for (QueryDocumentSnapshot document : querySnapshot) {
                        // Each snapshot is kept whole, so later code can read its name,
                        // book_number and ID without another query.
                        fullList.add(document);
                    }

                    // Display all services
                    displayServices(fullList);
                })
                .addOnFailureListener(e -> {
                    // On failure, fullList keeps whatever it held before, which is empty on the
                    // first load. The grid stays blank and there is no automatic retry.
                    Toast.makeText(this, "Failed to load all services", Toast.LENGTH_SHORT).show();
                    Log.e("ViewAllServices", "Error loading services: " + e.getMessage());
                });
    }

    /**
     * Keeps documents whose raw name or localized label contains the query, ignoring case, and
     * preserves fullList's order. For example, "Plum" becomes "plum" and matches "plumber". A
     * query typed in the display language matches through the localized label even when it shares
     * no letters with the raw name.
     */
    private void filterServices(String query) {
        if (query.isEmpty()) {
            displayServices(fullList);
            return;
        }

        List<QueryDocumentSnapshot> filteredList = new ArrayList<>();
        for (QueryDocumentSnapshot document : fullList) {
            // Same name rule as displayServices: the "name" field if present, otherwise the
            // document ID. This keeps the text being searched consistent with the text shown on
            // the card.
            String serviceName = document.contains("name") ? document.getString("name") : document.getId();
            String localizedName = getLocalizedServiceName(serviceName);

            // Search in both the service name and localized name
            if (serviceName.toLowerCase().contains(query.toLowerCase()) ||
                    localizedName.toLowerCase().contains(query.toLowerCase())) {
                filteredList.add(document);
            }
        }

        displayServices(filteredList);
    }

    /**
     * Rebuilds the grid from the given list, two cards per horizontal row. For five services, rows
     * are created at itemCount 0, 2 and 4, giving three rows with one card in the last.
     */
    private void displayServices(List<QueryDocumentSnapshot> services) {
        allServicesContainer.removeAllViews();

        // currentRow is always assigned before use, because the first loop pass has itemCount 0
        // and creates a row.
        LinearLayout currentRow = null;
        int itemCount = 0;

        for (QueryDocumentSnapshot document : services) {
            String serviceName = document.contains("name") ? document.getString("name") : document.getId();
            // A document without book_number is shown with 0 bookings.
            long bookCount = document.contains("book_number") ? document.getLong("book_number") : 0;

            // Create new row every 2 items
            if (itemCount % 2 == 0) {
                currentRow = new LinearLayout(this);
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                currentRow.setWeightSum(2f);
                currentRow.setPadding(8, 8, 8, 8);
                allServicesContainer.addView(currentRow);
            }

            // Create service card
            View cardView = LayoutInflater.from(this).inflate(R.layout.service_grid_item, currentRow, false);

            // Fills in the card's image, label, count and click handling. The document ID is
            // passed along, but the click handler resolves its key from the names, not from this
            // ID.
            setupServiceCard(cardView, serviceName, bookCount, document.getId());

            // Set layout parameters
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            params.setMargins(8, 8, 8, 8);
            cardView.setLayoutParams(params);

            // The card is added to the row that was already attached to the container, so it
            // appears as soon as layout runs.
            currentRow.addView(cardView);
            itemCount++;
        }

        // Show message if no services found
        if (services.isEmpty()) {
            // Shown only when the list passed in is empty, such as when a filter matches nothing.
            // Because the container was cleared at the top, the message is its only child.
            TextView noResults = new TextView(this);
            noResults.setText("No services found");
            noResults.setTextColor(getResources().getColor(R.color.black));
            noResults.setPadding(20, 40, 20, 40);
            noResults.setTextSize(16);
            noResults.setGravity(android.view.Gravity.CENTER);
            allServicesContainer.addView(noResults);
        }
    }

    /**
     * Fills one inflated card. The image and label are both derived from the same raw service
     * name. An unrecognised name gets the default drawable and is shown unchanged.
     */
    private void setupServiceCard(View cardView, String serviceName, long bookCount, String firestoreKey) {
        ImageView imageView = cardView.findViewById(R.id.serviceImage);
        TextView nameView = cardView.findViewById(R.id.serviceName);
        TextView bookingView = cardView.findViewById(R.id.bookingCount);

        // Set service image
        int serviceImageRes = getServiceImage(serviceName);
        imageView.setImageResource(serviceImageRes);

        // Set localized service name for display
        String localizedName = getLocalizedServiceName(serviceName);
        nameView.setText(localizedName);
        // The count is shown as plain text followed by " bookings", with the same suffix for every
        // value.
        bookingView.setText(bookCount + " bookings");

        // Make the entire card clickable
        cardView.setOnClickListener(v -> {
            // The click handler captures serviceName and localizedName from the card's setup, so
            // it needs no further lookup of the document.
            Log.d("ViewAllServices", "Service clicked: " + serviceName + ", Display: " + localizedName);

            // Find the Firestore key for the service
            String searchKey = findFirestoreKeyForService(serviceName, localizedName);

            // At this point searchKey is a lowercase key from either map, or the raw service name
            // when nothing matched.
            Log.d("ViewAllServices", "Passing to search: " + searchKey);

            // U_SearchActivity receives the key as the "selectedService" extra.
            Intent intent = new Intent(ViewAllServicesActivity.this, U_SearchActivity.class);
            intent.putExtra("selectedService", searchKey);
            // With CLEAR_TOP and SINGLE_TOP, if U_SearchActivity is already in the task, the
            // activities above it, this one included, are finished. The existing instance then
            // receives the intent through onNewIntent instead of a new copy being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            Toast.makeText(ViewAllServicesActivity.this, "Searching for " + localizedName + "...", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Resolves a search key in four steps, stopping at the first hit. It tries an exact lookup by
     * localized label, then an exact lookup by raw name, then a case-insensitive match against an
     * English table, and finally falls back to the raw name. For example, for raw "Painter" the
     * label comes from R.string.painter. That label is not among the resource entries, so the
     * first lookup hits only if its text equals an existing key. The exact lookup of "Painter"
     * misses, and the case-insensitive pass then returns "painter".
     */
    private String findFirestoreKeyForService(String serviceName, String localizedName) {
        // First try with localized name
        String key = serviceKeyMap.get(localizedName);
        if (key != null) {
            return key;
        }

        // Then try with the service name as-is
        key = serviceKeyMap.get(serviceName);
        if (key != null) {
            return key;
        }

        // If still not found, try to find by comparing with known mappings
        Map<String, String> commonMappings = new HashMap<>();

        // Add all known mappings to the case-insensitive lookup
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

        // Try case-insensitive lookup
        for (Map.Entry<String, String> entry : commonMappings.entrySet()) {
            // Either name may match. Because HashMap iteration order is unspecified, if the two
            // names matched different keys, the one returned would depend on that order.
            if (entry.getKey().equalsIgnoreCase(serviceName) || entry.getKey().equalsIgnoreCase(localizedName)) {
                return entry.getValue();
            }
        }

        // Last resort - use the service name
        Log.w("ViewAllServices", "No mapping found for: " + serviceName + ", using as-is");
        // The raw name is passed on unchanged, with a warning logged, so the search screen still
        // receives something to search for.
        return serviceName;
    }

    /**
     * Chooses a card image by the lowercase service name, so "Plumber" and "plumber" get the same
     * drawable. Some keys point to differently named drawables, such as "cook" to chef and
     * "security guard" to security. Any unlisted name gets the default galvenia drawable.
     */
    private int getServiceImage(String serviceName) {
        switch (serviceName.toLowerCase()) {
            case "plumber": return R.drawable.plumber;
            case "electrician": return R.drawable.electrician;
            case "cleaner": return R.drawable.cleaner;
            case "carpenter": return R.drawable.carpenter;
            case "mason": return R.drawable.mason;
            case "mechanic": return R.drawable.mechanic;
            case "gardner": return R.drawable.gardner;
            case "ac technician": return R.drawable.ac_technician;
            case "welder": return R.drawable.welder;
            case "driver": return R.drawable.driver;
            case "cook": return R.drawable.chef;
            case "tailor": return R.drawable.tailor;
            case "painter": return R.drawable.painter;
            case "beautician": return R.drawable.beautician;
            case "computer repair": return R.drawable.computer_repair;
            case "mobile repair": return R.drawable.mobile_repair;
            case "tv repair": return R.drawable.tv_repair;
            case "furniture repair": return R.drawable.furniture_repair;
            case "pest control": return R.drawable.pest_control;
            case "packer mover": return R.drawable.packer_mover;
            case "worker": return R.drawable.worker;
            case "photographer": return R.drawable.photographer;
            case "architect": return R.drawable.architech;
            case "farmer": return R.drawable.farmer;
            case "childcare": return R.drawable.childcare;
            case "security guard": return R.drawable.security;
            case "tutor": return R.drawable.tutor_teacher;
            case "laundry": return R.drawable.laundry;
            case "housemaid": return R.drawable.housemaid;
            case "event planner": return R.drawable.event_manager;
            case "yoga trainer": return R.drawable.yoga_trainer;
            case "interior designer": return R.drawable.interior_designer;
            case "cctv installation": return R.drawable.cctv_installation;
            case "driving trainer": return R.drawable.driving_trainer;
            case "fridge technician": return R.drawable.fridge_repair;
            case "washing machine repair": return R.drawable.washing_machine_repair;
            default: return R.drawable.galvenia;
        }
    }

    /**
     * Turns a raw service name into the label shown on cards and searched by the filter, matching
     * case-insensitively. Unknown names are returned unchanged, so such a card shows exactly what
     * Firestore holds. For example, "Tutor" and "tutor" both resolve to R.string.teacher, and
     * serviceKeyMap maps that label back to "tutor".
     */
    private String getLocalizedServiceName(String serviceName) {
        switch (serviceName.toLowerCase()) {
            case "plumber": return getString(R.string.plumber);
            case "electrician": return getString(R.string.electrician);
            case "cleaner": return getString(R.string.cleaner);
            case "carpenter": return getString(R.string.carpenter);
            case "mason": return getString(R.string.mason);
            case "mechanic": return getString(R.string.mechanic);
            case "gardner": return getString(R.string.gardner);
            case "ac technician": return getString(R.string.ac_technician);
            case "welder": return getString(R.string.welder);
            case "driver": return getString(R.string.driver);
            case "cook": return getString(R.string.cook);
            case "tailor": return getString(R.string.tailor);
            case "painter": return getString(R.string.painter);
            case "beautician": return getString(R.string.beautician);
            case "computer repair": return getString(R.string.computer_repair);
            case "mobile repair": return getString(R.string.mobile_repair);
            case "tv repair": return getString(R.string.tv_repair);
            case "furniture repair": return getString(R.string.furniture_repair);
            case "pest control": return getString(R.string.pest_control);
            case "packer mover": return getString(R.string.packer_mover);
            case "worker": return getString(R.string.worker);
            case "photographer": return getString(R.string.photographer);
            case "architect": return getString(R.string.architect);
            case "farmer": return getString(R.string.farmer);
            case "childcare": return getString(R.string.childcare);
            case "security guard": return getString(R.string.security_guard);
            case "tutor": return getString(R.string.teacher);
            case "laundry": return getString(R.string.laundry);
            case "housemaid": return getString(R.string.housemaid);
            case "event planner": return getString(R.string.event);
            case "yoga trainer": return getString(R.string.yoga_trainer);
            case "interior designer": return getString(R.string.interior_designer);
            case "cctv installation": return getString(R.string.cctv_installation);
            case "driving trainer": return getString(R.string.driving_trainer);
            case "fridge technician": return getString(R.string.fridge_technician);
            case "washing machine repair": return getString(R.string.washing_machine_repair);
            default: return serviceName;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Sends the toolbar up arrow through normal back handling, so it behaves like the system
        // back button. Returning true marks the navigation as handled.
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
