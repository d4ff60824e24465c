package com.galvenia.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The customer's bookings, newest first, read live, with each worker's name and trade taken from
 * the worker's user document.
 */
public class U_BookingHistoryActivity extends BaseActivity {

    private static final String TAG = "U_BookingHistory";

    /**
     * One booking row. dateTime holds the booking's date and time, type the worker's trade and
     * price the booking's price string ("N/A" when it has none).
     */
    public static class BookingItem {
        public String workerName, status, dateTime, type, price, workerId, bookingId;
    }

    private RecyclerView rvBookings;
    private TextView tvEmpty;
    private BookingAdapter adapter;
    // The adapter holds this list and changes an item's status itself after a withdraw.
    private final List<BookingItem> bookingList = new ArrayList<>();

    private FirebaseFirestore db;
    private ListenerRegistration bookingsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_history);

        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        db = FirebaseFirestore.getInstance();

        rvBookings = findViewById(R.id.rvBookings);
        tvEmpty = findViewById(R.id.tvEmpty);
        rvBookings.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BookingAdapter(bookingList);
        rvBookings.setAdapter(adapter);

        BottomNavigationView bottomNav = findViewById(R.id.bottom_navigation);
        bottomNav.setSelectedItemId(R.id.nav_history);
        // Other items open their screen and return false, so history stays selected on return.
        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_history) {
                return true;
            } else if (id == R.id.nav_home) {
                Intent homeIntent = new Intent(this, UserHomeActivity.class);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(homeIntent);
                finish();
            } else if (id == R.id.nav_search) {
                startActivity(new Intent(this, U_SearchActivity.class));
            } else if (id == R.id.nav_map) {
                startActivity(new Intent(this, U_UserTrackingActivity.class));
            }
            return false;
        });

        loadBookings(uid);
    }

    private void loadBookings(String uid) {
        // Sorted here rather than with orderBy, so the query needs no composite index.
        bookingsListener = db.collection("bookings")
                .whereEqualTo("userId", uid)
                .addSnapshotListener((snapshot, e) -> {
                    if (e != null) {
                        Log.e(TAG, "Failed to load bookings", e);
                        Toast.makeText(this, "Failed to load bookings: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    List<DocumentSnapshot> docs = new ArrayList<>();
                    if (snapshot != null) {
                        docs.addAll(snapshot.getDocuments());
                    }
                    Collections.sort(docs, (a, b) -> Long.compare(timestampOf(b), timestampOf(a)));

                    // Each snapshot holds the full result, so the list is rebuilt from scratch.
                    bookingList.clear();
                    for (DocumentSnapshot doc : docs) {
                        BookingItem item = new BookingItem();
                        item.bookingId = doc.getId();
                        item.workerId = doc.getString("workerId");
                        item.workerName = doc.getString("workerName");
                        item.status = doc.getString("status");
                        String price = doc.getString("price");
                        item.price = price != null && !price.isEmpty() ? price : "N/A";
                        long timestamp = timestampOf(doc);
                        item.dateTime = timestamp > 0 ? formatDateTime(timestamp) : "";
                        bookingList.add(item);
                        loadWorkerDetails(item);
                    }

                    tvEmpty.setVisibility(bookingList.isEmpty() ? View.VISIBLE : View.GONE);
                    rvBookings.setVisibility(bookingList.isEmpty() ? View.GONE : View.VISIBLE);
                    adapter.notifyDataSetChanged();
                });
    }

    /**
     * Fills in the worker's current name and trade. The booking's own workerName stays when the
     * worker document has no fullName.
     */
    private void loadWorkerDetails(BookingItem item) {
        if (item.workerId == null || item.workerId.isEmpty()) return;

        db.collection("users").document(item.workerId).get()
                .addOnSuccessListener(doc -> {
                    String name = doc.getString("fullName");
                    if (name != null && !name.isEmpty()) item.workerName = name;
                    item.type = doc.getString("type");
                    // The item may belong to an older snapshot by now; then it is no longer shown.
                    int position = bookingList.indexOf(item);
                    if (position >= 0) adapter.notifyItemChanged(position);
                })
                .addOnFailureListener(e -> Log.e(TAG, "Failed to load worker " + item.workerId, e));
    }

    private static long timestampOf(DocumentSnapshot doc) {
        Long timestamp = doc.getLong("timestamp");
        return timestamp != null ? timestamp : 0L;
    }

    private String formatDateTime(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());
        return sdf.format(new Date(timestamp));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bookingsListener != null) {
            bookingsListener.remove();
            bookingsListener = null;
        }
    }
}
