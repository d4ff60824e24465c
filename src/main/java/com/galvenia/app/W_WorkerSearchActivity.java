/*
 * Lists workers the signed-in user can send a transfer to, and opens the transaction history
 * screen for a picked worker once their role is re-checked in Firestore. On creation it reads the
 * user's payWithNumber records, keeps each counterpart whose users document has role "Worker", and
 * sorts them by latest record. It falls back to up to 20 workers when no one is signed in, there
 * is no usable history, or the query fails. workerList holds every worker loaded so far, and
 * filteredList is what the adapter shows. Typing, debounced by 100 ms, filters workerList locally;
 * when nothing matches and the query has at least three characters, it searches Firestore by phone
 * and then by name, username, skill or type, adding hits to both lists.
 */
package com.galvenia.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class W_WorkerSearchActivity extends BaseActivity {

    /**
     * Debounce window: each keystroke within 100 ms of the last cancels the pending search, so
     * only the final text of a burst is searched.
     */
    private static final long SEARCH_DELAY_MS = 100;

    private EditText etSearchWorker;
    private TextView tvEmpty;
    private RecyclerView recyclerWorkers;

    private WorkerAdapter workerAdapter;
    /**
     * Every worker loaded so far, from history, the default load or a remote search; local
     * filtering and the empty-query reset both read from here.
     */
    private final List<WorkerModel> workerList = new ArrayList<>();
    /**
     * The adapter holds this very list object, so it is only ever cleared and refilled in place,
     * each time followed by notifyDataSetChanged.
     */
    private final List<WorkerModel> filteredList = new ArrayList<>();

    private FirebaseFirestore firestore;
    /**
     * Null when no one is signed in; fetchWorkersByTransaction checks this before any code that
     * calls equals on it.
     */
    private String currentUserUid;

    /**
     * Created during activity construction, so it posts to the main thread and its runnables can
     * touch views.
     */
    private Handler searchHandler = new Handler();
    private Runnable searchRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_search);

        // Views must exist before the adapter is attached to recyclerWorkers, and firestore and
        // currentUserUid must be set before the fetch reads them.
        initializeViews();
        setupRecyclerView();
        setupFirebase();
        setupListeners();
        fetchWorkersByTransaction();
    }

    private void initializeViews() {
        etSearchWorker = findViewById(R.id.etSearchWorker);
        tvEmpty = findViewById(R.id.tvEmpty);
        recyclerWorkers = findViewById(R.id.recyclerWorkers);

        ImageButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());
    }

    private void setupRecyclerView() {
        recyclerWorkers.setLayoutManager(new LinearLayoutManager(this));
        // filteredList is passed by reference, so later in-place changes show up after a notify
        // call.
        workerAdapter = new WorkerAdapter(filteredList, this::onWorkerClicked);
        recyclerWorkers.setAdapter(workerAdapter);
    }

    private void setupFirebase() {
        firestore = FirebaseFirestore.getInstance();
        // Reads the current user twice; a null user leaves currentUserUid null, which routes the
        // fetch to the default list.
        currentUserUid = FirebaseAuth.getInstance().getCurrentUser() != null ?
                FirebaseAuth.getInstance().getCurrentUser().getUid() : null;
    }

    private void setupListeners() {
        etSearchWorker.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancels the search still waiting from the previous keystroke.
                if (searchRunnable != null) {
                    searchHandler.removeCallbacks(searchRunnable);
                }

                // The text is trimmed when the runnable runs, so leading or trailing spaces never
                // reach the search.
                searchRunnable = () -> {
                    String query = s.toString().trim();
                    handleSearchQuery(query);
                };

                searchHandler.postDelayed(searchRunnable, SEARCH_DELAY_MS);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void handleSearchQuery(String query) {
        // An empty query restores the full list without any network call.
        if (query.isEmpty()) {
            filteredList.clear();
            filteredList.addAll(workerList);
            workerAdapter.notifyDataSetChanged();
            updateEmptyState();
        } else {
            filterAndFetchWorker(query);
        }
    }

    /**
     * When currentUserUid is null, equals returns false, so the self-check does not block and the
     * Firestore role check decides alone.
     */
    private void onWorkerClicked(WorkerModel worker) {
        // Check if user is trying to transfer to themselves
        if (worker.uid.equals(currentUserUid)) {
            Toast.makeText(this, "You cannot transfer to yourself", Toast.LENGTH_LONG).show();
            return;
        }

        // Verify that the user is a worker
        firestore.collection("users")
                .document(worker.uid)
                .get()
                .addOnSuccessListener(doc -> {
                    // The role is re-read at click time, so the decision uses the current users
                    // document and not the role stored when the list was built.
                    if (doc.exists()) {
                        String role = doc.getString("role");
                        if ("Worker".equals(role)) {
                            // User is a verified worker, allow transaction
                            Intent intent = new Intent(this, W_WorkerTransactionHistoryActivity.class);
                            // The worker's fields were built by getSafeString, so a missing phone
                            // arrives here as an empty string.
                            intent.putExtra("workerUid", worker.uid);
                            intent.putExtra("workerName", worker.fullName != null ?
                                    worker.fullName : "Unknown Worker");
                            intent.putExtra("workerPhone", worker.phone != null ? worker.phone : "");
                            startActivity(intent);
                        } else {
                            // User is NOT a worker
                            Toast.makeText(this,
                                    "This user is not a verified worker. Transfers only allowed to workers.",
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, "Worker account not found", Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(this, "Failed to verify worker account", Toast.LENGTH_SHORT).show();
                    android.util.Log.e("WORKER_VERIFY", "Failed to verify worker role", e);
                });
    }

    /**
     * Lists are emptied first so that neither path mixes with earlier results.
     */
    private void fetchWorkersByTransaction() {
        workerList.clear();
        filteredList.clear();

        // No signed-in user - just load default workers
        if (currentUserUid == null) {
            loadDefaultTopWorkers();
            return;
        }

        // Maps each counterpart uid to the largest createdOn seen in records shared with the
        // current user.
        Map<String, Long> workerTxnMap = new HashMap<>();

        // Because updateWorkerTxnMap keeps the maximum, the descending order does not change the
        // map. A failed query, for example one whose index is missing, goes to the fallback
        // branch.
        firestore.collection("payWithNumber")
                .whereArrayContains("participants", currentUserUid)
                .orderBy("createdOn", Query.Direction.DESCENDING)
                .get()
                .addOnCompleteListener(task -> {
                    // A failed task and a null result are treated alike: a toast, then the default
                    // worker list.
                    if (task.isSuccessful() && task.getResult() != null) {
                        QuerySnapshot snapshots = task.getResult();
                        processTransactionSnapshot(snapshots, workerTxnMap);
                    } else {
                        // Fall back to the default workers list
                        Toast.makeText(this, "Loading available workers...", Toast.LENGTH_SHORT).show();
                        loadDefaultTopWorkers();
                    }
                });
    }

    /**
     * Example: records me→B at 100, B→me at 250, and C→me with no createdOn give the map {B: 250};
     * C is dropped, so the map has one entry and B's details are fetched.
     */
    private void processTransactionSnapshot(QuerySnapshot snapshots, Map<String, Long> workerTxnMap) {
        for (DocumentSnapshot doc : snapshots.getDocuments()) {
            String senderId = doc.getString("senderId");
            String receiverId = doc.getString("receiverId");
            Long createdOn = doc.getLong("createdOn");

            // A record without a timestamp is skipped entirely, so a counterpart seen only in such
            // records is not listed.
            if (createdOn == null) continue;

            String otherUserId = getOtherUserId(senderId, receiverId);
            // Records where the current user is on both sides, or on neither side, are ignored.
            if (otherUserId != null && !otherUserId.equals(currentUserUid)) {
                updateWorkerTxnMap(workerTxnMap, otherUserId, createdOn);
            }
        }

        // When no counterpart survives, the user still gets a list from the default load.
        if (!workerTxnMap.isEmpty()) {
            fetchWorkerDetails(workerTxnMap);
        } else {
            loadDefaultTopWorkers();
        }
    }

    /**
     * Returns null when the current user is neither sender nor receiver. It also returns a null
     * sender or receiver field as is, which the caller filters out.
     */
    private String getOtherUserId(String senderId, String receiverId) {
        if (currentUserUid.equals(senderId)) {
            return receiverId;
        } else if (currentUserUid.equals(receiverId)) {
            return senderId;
        }
        return null;
    }

    private void updateWorkerTxnMap(Map<String, Long> workerTxnMap, String userId, long createdOn) {
        // containsKey is checked first so get never unboxes a missing value. Example: 100 then 250
        // stores 250; 250 then 100 keeps 250.
        if (!workerTxnMap.containsKey(userId) || workerTxnMap.get(userId) < createdOn) {
            workerTxnMap.put(userId, createdOn);
        }
    }

    /**
     * Issues one get per uid, all at once. The shared counter lets whichever callback answers last
     * refresh the UI once. Example: three uids where two succeed and one fails refresh after the
     * third reply.
     */
    private void fetchWorkerDetails(Map<String, Long> workerTxnMap) {
        workerList.clear();
        filteredList.clear();

        List<String> workerIds = new ArrayList<>(workerTxnMap.keySet());
        AtomicInteger completed = new AtomicInteger(0);

        for (String uid : workerIds) {
            firestore.collection("users")
                    .document(uid)
                    .get()
                    .addOnSuccessListener(doc -> {
                        // A missing document or a non-worker is not added but still counts toward
                        // completion below.
                        if (doc.exists()) {
                            // Check if user is actually a worker
                            String role = doc.getString("role");
                            if ("Worker".equals(role)) {
                                WorkerModel worker = createWorkerFromDocument(doc, workerTxnMap);
                                workerList.add(worker);
                                android.util.Log.d("WORKER_ADDED", "Added verified worker: " + worker.fullName);
                            } else {
                                android.util.Log.d("WORKER_SKIP", "Skipped non-worker: " +
                                        doc.getString("fullName") + " Role: " + role);
                            }
                        }

                        if (completed.incrementAndGet() == workerIds.size()) {
                            updateWorkerListUI();
                        }
                    })
                    .addOnFailureListener(e -> {
                        android.util.Log.e("WORKER_FETCH", "Failed to fetch worker: " + uid, e);
                        if (completed.incrementAndGet() == workerIds.size()) {
                            updateWorkerListUI();
                        }
                    });
        }
    }

    /**
     * Missing fields become empty strings. latestTxn is 0 when the uid has no entry, which holds
     * for default and search results since they pass an empty map.
     */
    private WorkerModel createWorkerFromDocument(DocumentSnapshot doc, Map<String, Long> workerTxnMap) {
        return new WorkerModel(
                doc.getId(),
                getSafeString(doc, "fullName"),
                getSafeString(doc, "username"),
                getSafeString(doc, "phone"),
                getSafeString(doc, "photoUrl"),
                getSafeString(doc, "type"),
                getSafeString(doc, "skill"),
                getSafeString(doc, "role"),
                workerTxnMap.getOrDefault(doc.getId(), 0L)
        );
    }

    /**
     * Null or absent fields become an empty string, so callers can call toLowerCase and contains
     * without null checks.
     */
    private String getSafeString(DocumentSnapshot doc, String field) {
        return doc.getString(field) != null ? doc.getString(field) : "";
    }

    private void updateWorkerListUI() {
        // Newest first: a worker with latestTxn 250 sorts above one with 100.
        Collections.sort(workerList, (w1, w2) -> Long.compare(w2.latestTxn, w1.latestTxn));

        filteredList.clear();
        filteredList.addAll(workerList);
        workerAdapter.notifyDataSetChanged();
        updateEmptyState();

        // The toast only adds to the empty-state text that updateEmptyState already shows.
        if (workerList.isEmpty()) {
            Toast.makeText(this, "No verified workers found with transaction history", Toast.LENGTH_SHORT).show();
        }
    }

    private void updateEmptyState() {
        if (filteredList.isEmpty()) {
            tvEmpty.setText("No verified workers found\n\nOnly workers with 'Worker' role can receive transfers");
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the first 20 users with role "Worker" in no set order. The current user is then
     * skipped, so 19 may be shown.
     */
    private void loadDefaultTopWorkers() {
        workerList.clear();
        filteredList.clear();

        android.util.Log.d("DEFAULT_WORKERS", "Loading default verified workers list");

        // CRITICAL: Query ONLY workers with role == "Worker"
        firestore.collection("users")
                .whereEqualTo("role", "Worker")
                .limit(20)
                .get()
                .addOnSuccessListener(snapshots -> {
                    // The list is rebuilt from this response alone.
                    workerList.clear();
                    android.util.Log.d("DEFAULT_WORKERS", "Firestore returned " + snapshots.size() + " workers");

                    // Each worker gets latestTxn 0 here because no transaction map applies.
                    for (DocumentSnapshot doc : snapshots.getDocuments()) {
                        if (!doc.getId().equals(currentUserUid)) {
                            WorkerModel worker = createWorkerFromDocument(doc, new HashMap<>());
                            workerList.add(worker);
                            android.util.Log.d("WORKER_ADDED", "Added verified worker: " + worker.fullName);
                        }
                    }
                    filteredList.clear();
                    filteredList.addAll(workerList);
                    workerAdapter.notifyDataSetChanged();
                    updateEmptyState();

                    if (!workerList.isEmpty()) {
                        Toast.makeText(this, "Loaded " + workerList.size() + " verified workers",
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnFailureListener(e -> {
                    // The lists were cleared before the query, so the empty-state message appears.
                    android.util.Log.e("DEFAULT_WORKERS", "Failed to load workers", e);
                    Toast.makeText(this, "Failed to load verified workers", Toast.LENGTH_SHORT).show();
                    updateEmptyState();
                });
    }

    /**
     * The local match runs on every non-empty query. A remote search starts only when nothing
     * matched locally and the query has at least three characters. A one- or two-character miss
     * just shows the empty state.
     */
    private void filterAndFetchWorker(String searchQuery) {
        filteredList.clear();
        String lowerCaseQuery = searchQuery.toLowerCase();

        for (WorkerModel worker : workerList) {
            if (matchesSearchQuery(worker, lowerCaseQuery, searchQuery)) {
                filteredList.add(worker);
            }
        }

        workerAdapter.notifyDataSetChanged();

        // When a remote search starts, the empty state is left to its callbacks.
        if (filteredList.isEmpty() && searchQuery.length() >= 3) {
            searchWorkerInFirestore(searchQuery);
        } else {
            updateEmptyState();
        }
    }

    /**
     * Name and username match case-insensitively by substring. Phone matches against both the raw
     * and the normalized query, so "98765 43210" finds "+919876543210" through the normalized
     * form. Skill and type are not checked locally.
     */
    private boolean matchesSearchQuery(WorkerModel worker, String lowerCaseQuery, String originalQuery) {
        return (worker.fullName != null && worker.fullName.toLowerCase().contains(lowerCaseQuery)) ||
                (worker.username != null && worker.username.toLowerCase().contains(lowerCaseQuery)) ||
                (worker.phone != null && (worker.phone.contains(originalQuery) ||
                        worker.phone.contains(normalizePhoneNumber(originalQuery))));
    }

    /**
     * Looks for an exact phone equal to the normalized query, at most one document. A name query
     * usually finds nothing here, since normalization returns it unchanged, and falls through to
     * the name search. A failure also falls through.
     */
    private void searchWorkerInFirestore(String query) {
        String normalizedPhone = normalizePhoneNumber(query);

        // CRITICAL: Search ONLY for verified workers
        firestore.collection("users")
                .whereEqualTo("role", "Worker")
                .whereEqualTo("phone", normalizedPhone)
                .limit(1)
                .get()
                .addOnSuccessListener(snapshots -> {
                    // An answer for a query the user has since changed is dropped.
                    if (!query.equals(etSearchWorker.getText().toString().trim())) return;
                    // processFirestoreSearchResult is reached only with at least one document.
                    if (!snapshots.isEmpty()) {
                        processFirestoreSearchResult(snapshots);
                    } else {
                        searchWorkerByNameOrUsername(query);
                    }
                })
                .addOnFailureListener(e -> searchWorkerByNameOrUsername(query));
    }

    /**
     * Reached only after local filtering left filteredList empty, so matches are appended to an
     * empty list. Matching is case-insensitive by substring over fullName, username, skill and
     * type.
     */
    private void searchWorkerByNameOrUsername(String query) {
        String lowerCaseQuery = query.toLowerCase();

        // CRITICAL: Search ONLY for verified workers. All of them are read, since the match is
        // made here and not by the query.
        firestore.collection("users")
                .whereEqualTo("role", "Worker")
                .get()
                .addOnSuccessListener(snapshots -> {
                    // An answer for a query the user has since changed is dropped.
                    if (!query.equals(etSearchWorker.getText().toString().trim())) return;
                    boolean found = false;
                    for (DocumentSnapshot doc : snapshots.getDocuments()) {
                        String fullName = getSafeString(doc, "fullName").toLowerCase();
                        String username = getSafeString(doc, "username").toLowerCase();
                        String skill = getSafeString(doc, "skill").toLowerCase();
                        String type = getSafeString(doc, "type").toLowerCase();

                        if (fullName.contains(lowerCaseQuery) || username.contains(lowerCaseQuery) ||
                                skill.contains(lowerCaseQuery) || type.contains(lowerCaseQuery)) {
                            WorkerModel worker = createWorkerFromDocument(doc, new HashMap<>());
                            // The worker is kept in workerList too, so later local searches find
                            // it without another read.
                            addWorkerIfNotExists(worker);
                            filteredList.add(worker);
                            found = true;
                        }
                    }

                    // Without a match, tvEmpty is set here directly with the query text instead of
                    // going through updateEmptyState.
                    if (found) {
                        workerAdapter.notifyDataSetChanged();
                        updateEmptyState();
                        Toast.makeText(this, "Found verified workers matching: " + query,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        tvEmpty.setText("No verified workers found for: " + query +
                                "\n\nOnly workers can receive transfers");
                        tvEmpty.setVisibility(View.VISIBLE);
                    }
                })
                .addOnFailureListener(e -> {
                    // filteredList stays empty, so only this message shows.
                    tvEmpty.setText("Search temporarily unavailable");
                    tvEmpty.setVisibility(View.VISIBLE);
                });
    }

    /**
     * Adds each returned worker to filteredList, and to workerList when its uid is new.
     */
    private void processFirestoreSearchResult(QuerySnapshot snapshots) {
        for (DocumentSnapshot doc : snapshots.getDocuments()) {
            WorkerModel worker = createWorkerFromDocument(doc, new HashMap<>());
            addWorkerIfNotExists(worker);
            filteredList.add(worker);
        }

        workerAdapter.notifyDataSetChanged();
        updateEmptyState();

        if (!snapshots.isEmpty()) {
            Toast.makeText(this, "Found verified worker by phone number", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Linear scan by uid; an existing entry is kept and the new copy is not stored.
     */
    private void addWorkerIfNotExists(WorkerModel worker) {
        for (WorkerModel w : workerList) {
            if (w.uid.equals(worker.uid)) {
                return;
            }
        }
        workerList.add(worker);
    }

    /**
     * Keeps digits and '+', then builds a +91 form. "98765 43210" becomes "9876543210" and then
     * "+919876543210", "919876543210" becomes "+919876543210", and "+91 98765 43210" becomes
     * "+919876543210". Any other cleaned length returns the input unchanged, not the cleaned form.
     */
    private String normalizePhoneNumber(String phone) {
        if (phone == null) return "";
        String cleaned = phone.replaceAll("[^0-9+]", "");

        if (cleaned.startsWith("+91") && cleaned.length() == 13) {
            return cleaned;
        } else if (cleaned.length() == 10) {
            return "+91" + cleaned;
        } else if (cleaned.length() == 12 && cleaned.startsWith("91")) {
            return "+" + cleaned;
        }
        return phone;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending debounced search so it cannot run after the activity is destroyed.
        if (searchHandler != null) {
            searchHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Field holder for one listed user; latestTxn is the latest createdOn shared with the current
     * user, or 0 when none applies.
     */
    public static class WorkerModel {
        public String uid, fullName, username, phone, photoUrl, type, skill, role;
        public long latestTxn;

        public WorkerModel(String uid, String fullName, String username, String phone,
                           String photoUrl, String type, String skill, String role, long latestTxn) {
            this.uid = uid;
            this.fullName = fullName;
            this.username = username;
            this.phone = phone;
            this.photoUrl = photoUrl;
            this.type = type;
            this.skill = skill;
            this.role = role;
            this.latestTxn = latestTxn;
        }
    }
}
