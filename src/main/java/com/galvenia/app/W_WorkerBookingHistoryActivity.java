/*
 * Listens to every booking whose workerId is the signed-in uid and rebuilds a shared list on each
 * snapshot, sorted newest first by timestamp. The activity owns bookingList and the adapter reads
 * the same list object, so each rebuild is followed by notifyDataSetChanged and a swap between the
 * empty text and the list. A missing uid sends the user to login before any listener is attached.
 * The listener is removed in onDestroy.
 */
package com.galvenia.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
 * Lists the signed-in worker's bookings live, newest first, with customer, price, date and status.
 * A booking waiting for cash also shows its cash code, which the worker reads out to the customer.
 */
public class W_WorkerBookingHistoryActivity extends BaseActivity {

    private static final String TAG = "W_WorkerBookingHistory";

    private RecyclerView recyclerWorkerBookings;
    private TextView tvEmpty;
    private WorkerBookingAdapter adapter;
    /** Shared with the adapter by reference: cleared and refilled, never reassigned. */
    private final List<WorkerBooking> bookingList = new ArrayList<>();
    /**
     * Null until loadBookings runs; it stays null when onCreate leaves for login.
     */
    private ListenerRegistration bookingListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_booking_history);

        recyclerWorkerBookings = findViewById(R.id.recyclerWorkerBookings);
        tvEmpty = findViewById(R.id.tvEmpty);
        ImageView icback = findViewById(R.id.icback);
        // The toolbar arrow behaves like the system Back button.
        icback.setOnClickListener(v -> onBackPressed());

        recyclerWorkerBookings.setLayoutManager(new LinearLayoutManager(this));
        adapter = new WorkerBookingAdapter(bookingList);
        recyclerWorkerBookings.setAdapter(adapter);

        String uid = FirebaseAuth.getInstance().getUid();
        // The adapter is attached before this check, so leaving here still leaves a valid, empty
        // list.
        if (uid == null) {
            Toast.makeText(this, "Session expired. Please log in again.", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        loadBookings(uid);
    }

    private void loadBookings(String uid) {
        // Sorted here rather than with orderBy, so the query needs no composite index.
        bookingListener = FirebaseFirestore.getInstance().collection("bookings")
                .whereEqualTo("workerId", uid)
                .addSnapshotListener((snapshots, e) -> {
                    // On error the list keeps whatever the last good snapshot put in it.
                    if (e != null) {
                        Log.e(TAG, "Bookings listener failed", e);
                        Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (snapshots == null) return;

                    // Each snapshot holds the full result set, so a full rebuild also drops
                    // bookings that were removed or reassigned.
                    bookingList.clear();
                    for (DocumentSnapshot doc : snapshots.getDocuments()) {
                        // A missing timestamp becomes 0, which sorts last and shows no date; for
                        // example timestamps 1800, 0 and 1700 end up ordered 1800, 1700, 0.
                        Long timestamp = doc.getLong("timestamp");
                        bookingList.add(new WorkerBooking(
                                doc.getString("username"),
                                doc.getString("price"),
                                doc.getString("status"),
                                doc.getString("cashOtp"),
                                timestamp != null ? timestamp : 0));
                    }
                    // Comparing b to a gives descending order, newest first.
                    Collections.sort(bookingList, (a, b) -> Long.compare(b.timestamp, a.timestamp));
                    // The whole list was replaced, so a full refresh is needed rather than
                    // per-item notifications.
                    adapter.notifyDataSetChanged();

                    boolean empty = bookingList.isEmpty();
                    tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
                    recyclerWorkerBookings.setVisibility(empty ? View.GONE : View.VISIBLE);
                });
        // Also handed to FirestoreListenerManager, in addition to the removal in onDestroy.
        FirestoreListenerManager.register(bookingListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bookingListener != null) bookingListener.remove();
    }

    /**
     * One booking row. timestamp is epoch milliseconds, 0 when missing.
     */
    public static class WorkerBooking {
        /**
         * Any of these may be null when the booking lacks the field or holds a non-string value.
         */
        public final String username, price, status, cashOtp;
        public final long timestamp;

        public WorkerBooking(String username, String price, String status, String cashOtp, long timestamp) {
            this.username = username;
            this.price = price;
            this.status = status;
            this.cashOtp = cashOtp;
            this.timestamp = timestamp;
        }
    }

    /**
     * Rows for the worker's bookings. Holds the activity's list by reference.
     */
    public static class WorkerBookingAdapter extends RecyclerView.Adapter<WorkerBookingAdapter.ViewHolder> {

        private final List<WorkerBooking> list;

        public WorkerBookingAdapter(List<WorkerBooking> list) {
            this.list = list;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_worker_booking, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            WorkerBooking b = list.get(position);

            // The booking stores "" when the customer had no name.
            holder.tvCustomerName.setText(b.username != null && !b.username.isEmpty()
                    ? b.username : "Customer");
            // A missing price or the text "N/A" shows "N/A" without the rupee sign; "500" shows as
            // "₹500".
            holder.tvBookingPrice.setText(b.price != null && !b.price.equals("N/A")
                    ? "\u20b9" + b.price : "N/A");
            // A 0 timestamp leaves the date blank; the pattern follows the device locale for month
            // names and AM/PM.
            holder.tvBookingDate.setText(b.timestamp > 0
                    ? new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(new Date(b.timestamp))
                    : "");
            // Underscores become spaces, so "cash_pending" shows as "Status: cash pending".
            holder.tvBookingStatus.setText("Status: " + (b.status != null ? b.status.replace('_', ' ') : "N/A"));

            // The customer's pay screen asks for this code; only this row shows it.
            if ("cash_pending".equals(b.status) && b.cashOtp != null) {
                holder.tvCashOtp.setText("Cash code: " + b.cashOtp);
                holder.tvCashOtp.setVisibility(View.VISIBLE);
            } else {
                // Rows are recycled, so hiding is required or a reused row would keep a previous
                // booking's code.
                holder.tvCashOtp.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvCustomerName, tvBookingPrice, tvBookingDate, tvBookingStatus, tvCashOtp;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvCustomerName = itemView.findViewById(R.id.tvCustomerName);
                tvBookingPrice = itemView.findViewById(R.id.tvBookingPrice);
                tvBookingDate = itemView.findViewById(R.id.tvBookingDate);
                tvBookingStatus = itemView.findViewById(R.id.tvBookingStatus);
                tvCashOtp = itemView.findViewById(R.id.tvCashOtp);
            }
        }
    }
}
