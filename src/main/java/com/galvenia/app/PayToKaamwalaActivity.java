/*
 * Lists the signed-in user's bookings whose status is "accepted" or "cash_pending", adds each
 * worker's profile details, and lets the user search them and record payments.
 * fetchAcceptedBookings attaches a Firestore snapshot listener. Each snapshot clears both lists
 * and starts one worker lookup per booking in fetchWorkerDetails, which appends to fullList,
 * re-sorts it and re-applies the search text through filterList into acceptedList, the list the
 * adapter shows. A connectivity receiver switches the banner and retries the fetch on reconnection
 * if nothing is listed. A UPI result handled in onActivityResult writes a payment record and a
 * history entry for lastPaidItem, but only when that static field holds an item.
 */
package com.galvenia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PayToKaamwalaActivity extends BaseActivity {

    // --- Data classes ---
    public static class BookingItem {
        /**
         * date holds relative text such as "Today" or "3 days ago", while dateTime holds the
         * formatted absolute time. price is a string that may be "N/A" or a value copied from the
         * worker's profile.
         */
        public String bookingId, workerId, workerName, phone, status, date, type, price, dateTime;
        /**
         * Epoch milliseconds. When the booking has none, this is the moment the snapshot was read.
         */
        public long timestamp;  // Used for sorting
        /**
         * Taken from the worker's "wallet" field; stays 0.0 when that field is missing or not a
         * number.
         */
        public double workerWallet;

        /**
         * Leaves every field null or zero.
         */
        public BookingItem() {
        }

        BookingItem(String bookingId, String workerId, String workerName, String phone,
                    String status, String date, String type, String price,
                    String dateTime, long timestamp,double workerWallet) {
            this.bookingId = bookingId;
            this.workerId = workerId;
            this.workerName = workerName;
            this.phone = phone;
            this.status = status;
            this.date = date;
            this.type = type;
            this.price = price;
            this.dateTime = dateTime;
            this.timestamp = timestamp;
            this.workerWallet = workerWallet;
        }
    }

    // -------------------------------------
    private RecyclerView recyclerView;
    private EditText searchInput;
    private PayAdapter adapter;
    /**
     * Filtered rows shown by the adapter. The adapter holds this same instance, so it is only
     * changed in place and each change is followed by a notify call.
     */
    private final List<BookingItem> acceptedList = new ArrayList<>();
    /**
     * Every booking of the current snapshot that has a loaded worker, kept sorted newest first. It
     * is the source that filterList copies from.
     */
    private final List<BookingItem> fullList = new ArrayList<>();
    private FirebaseFirestore firestore;
    private ListenerRegistration bookingsListener;

    private View layoutOfflineBanner;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Starts true, so a first check while online neither shows the banner nor starts a second
     * fetch.
     */
    private boolean wasOnline = true;
    /**
     * Set when a listener is attached and cleared by its first callback. It blocks a second attach
     * in between.
     */
    private boolean isFetchingData = false;
    // Counts the bookings snapshots; a worker lookup started for an older snapshot is dropped
    private int snapshotCount = 0;


    /**
     * Static and never assigned in this class. onActivityResult only reads it, and skips the
     * payment writes while it is null.
     */
    public static BookingItem lastPaidItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_to_kaamwala);

        recyclerView = findViewById(R.id.recyclerViewAcceptedWorkers);
        searchInput = findViewById(R.id.searchInputPay);
        layoutOfflineBanner = findViewById(R.id.layoutOfflineBanner);
        layoutOfflineBanner.setVisibility(View.GONE);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives acceptedList itself, not a copy, which is why filterList can
        // refresh it with notifyDataSetChanged alone.
        adapter = new PayAdapter(acceptedList, this);
        recyclerView.setAdapter(adapter);

        firestore = FirebaseFirestore.getInstance();
        // Runs before the receiver is registered. If this call returns early while offline, the
        // reconnect path in checkConnectivity retries it.
        fetchAcceptedBookings();

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-filters on every keystroke using the lists already in memory; no query is
                // sent.
                filterList(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        findViewById(R.id.icback).setOnClickListener(v -> {

            Intent iback = new Intent(PayToKaamwalaActivity.this, UserHomeActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings back an existing home screen instead of stacking a
            // new one.
            iback.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(iback);
            finish();

        });

        connectivityReceiver = new ConnectivityReceiver();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Called once right away so the banner reflects the state at launch rather than waiting
        // for the first broadcast.
        checkConnectivity();

    }

    // Check current network status
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline
        // here.
        return networkInfo != null && networkInfo.isConnected();
    }

    // BroadcastReceiver to detect network changes
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkConnectivity();
        }
    }

    private void checkConnectivity() {
        if (isNetworkAvailable()) {
            // Acts only on an offline-to-online change. A repeated online event skips the banner
            // and the refetch.
            if (!wasOnline) {
                // Just came back online
                showOnlineBanner();
                // Hide after 1 second
                new Handler().postDelayed(() -> {
                    // Checks again after the delay so that a connection lost within that second
                    // keeps its offline banner.
                    if (isNetworkAvailable()) {
                        hideConnectivityBanner();
                    }
                }, 1000);

                // Retry data loading when nothing has loaded yet
                if (acceptedList.isEmpty()) {
                    fetchAcceptedBookings();
                }
            }
            wasOnline = true;
        } else {
            // Just went offline
            showOfflineBanner();
            wasOnline = false;
        }
    }
    private void showOnlineBanner() {
        runOnUiThread(() -> {
            if (layoutOfflineBanner != null) {
                layoutOfflineBanner.setBackgroundColor(getResources().getColor(R.color.statusGood));
                layoutOfflineBanner.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showOfflineBanner() {
        runOnUiThread(() -> {
            if (layoutOfflineBanner != null) {
                layoutOfflineBanner.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                layoutOfflineBanner.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideConnectivityBanner() {
        runOnUiThread(() -> {
            if (layoutOfflineBanner != null) {
                layoutOfflineBanner.setVisibility(View.GONE);
            }
        });
    }

    private void showOfflineMessage() {
        Toast.makeText(this, "📶 You're offline - Please check your internet connection", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws if the receiver is not registered, so that failure is ignored.
        if (connectivityReceiver != null) {
            try {
                unregisterReceiver(connectivityReceiver);
            } catch (Exception ignored) {}
        }

        // Remove Firestore listeners
        if (bookingsListener != null) {
            bookingsListener.remove();
            bookingsListener = null;
        }

    }

    private void fetchAcceptedBookings() {
        // Check network first
        if (!isNetworkAvailable()) {
            showOfflineMessage();
            return;
        }

        // Prevent multiple simultaneous fetches
        if (isFetchingData) return;

        String userId = FirebaseAuth.getInstance().getUid();
        // With no signed-in user, nothing is queried and isFetchingData stays false, so a later
        // call can try again.
        if (userId == null) return;

        isFetchingData = true;

        // Remove existing listener
        if (bookingsListener != null) {
            // Removes the old listener so that two listeners never fill the same lists at once.
            bookingsListener.remove();
        }

        Query query = firestore.collection("bookings")
                .whereEqualTo("userId", userId)
                .whereIn("status", Arrays.asList("accepted", "cash_pending"));

        bookingsListener = query.addSnapshotListener((snapshots, error) -> {
            // Cleared on every callback, errors included, so a later fetch is not blocked forever.
            isFetchingData = false;

            if (error != null) {

                Toast.makeText(this, "Error loading bookings", Toast.LENGTH_SHORT).show();
                return;
            }

            // The counter is raised before clearing, so worker lookups still running for the
            // previous snapshot see a mismatch and add nothing.
            snapshotCount++;
            acceptedList.clear();
            fullList.clear();
            // Notifies right after clearing so the RecyclerView does not keep positions for rows
            // that no longer exist.
            adapter.notifyDataSetChanged();

            if (snapshots != null) {
                for (DocumentSnapshot d : snapshots.getDocuments()) {
                    String bookingId = d.getId();
                    String workerId = d.getString("workerId");
                    String status = d.getString("status");
                    Long timestamp = d.getLong("timestamp");
                    // A missing timestamp becomes "now", so that booking sorts to the top and
                    // shows as "Today".
                    if (timestamp == null) timestamp = System.currentTimeMillis();
                    String price = d.getString("price");
                    // "N/A" marks a missing price. fetchWorkerDetails replaces it with the
                    // worker's price when one exists.
                    if (price == null || price.isEmpty()) price = "N/A";

                    // Starts one users-document read per booking. The reads finish in any order,
                    // which is why the list is re-sorted on each arrival.
                    fetchWorkerDetails(bookingId, workerId, status, timestamp, price);
                }
            }
        });
    }


    private void fetchWorkerDetails(String bookingId, String workerId, String status, long timestamp, String price) {
        // Check network first
        if (!isNetworkAvailable()) {
            showOfflineMessage();
            return;
        }

        // Captures the snapshot number for this lookup. The success callback compares it with
        // snapshotCount to spot results that a newer snapshot has replaced.
        int snapshot = snapshotCount;
        firestore.collection("users").document(workerId).get()
                .addOnSuccessListener(doc -> {
                    // A newer snapshot has cleared the list and looks this booking up again
                    if (snapshot != snapshotCount) return;

                    String name = doc.getString("fullName");
                    if (name == null || name.isEmpty()) name = "Unknown";

                    String type = doc.getString("type");
                    if (type == null || type.isEmpty()) type = "N/A";

                    String phone = doc.getString("phone");
                    if (phone == null) phone = "N/A";
                    double wallet = 0.0;
                    Object walletObj = doc.get("wallet");
                    // Only numeric values are used. A string or a missing field leaves the wallet
                    // at 0.0.
                    if (walletObj instanceof Number) {
                        wallet = ((Number) walletObj).doubleValue();
                    }

                    // Get price from worker document if not set
                    String displayPrice = price;
                    // Falls back only when the booking had no price. A price of any type on the
                    // worker document is taken through toString.
                    if (price.equals("N/A")) {
                        Object priceObj = doc.get("price");
                        if (priceObj != null) displayPrice = priceObj.toString();


                    }

                    // Every string passed here is non-null (status falls back to "N/A").
                    // filterList calls toLowerCase on these fields without null checks.
                    BookingItem item = new BookingItem(bookingId, workerId, name, phone,
                            status != null ? status : "N/A", getRelativeTime(timestamp), type, displayPrice, formatDateTime(timestamp),
                            timestamp, wallet);

                    fullList.add(item);

                    // Sort by timestamp (newest first)
                    Collections.sort(fullList, (a, b) -> Long.compare(b.timestamp, a.timestamp));

                    // Update adapter with sorted list, keeping the search filter the user typed
                    filterList(searchInput.getText().toString());

                })
                .addOnFailureListener(e -> {
                    // Tells a failure caused by losing the connection apart from any other read
                    // failure.
                    if (!isNetworkAvailable()) {
                        showOfflineMessage();
                    } else {
                        Toast.makeText(this, "Failed to load worker details", Toast.LENGTH_SHORT).show();

                    }
                });
    }

    private String getRelativeTime(long timestamp) {
        long diff = System.currentTimeMillis() - timestamp;
        // 86,400,000 ms per day fits in an int. Integer division truncates, so 23 hours gives
        // "Today" and 47 hours gives "1 day ago".
        long days = diff / (1000 * 60 * 60 * 24);
        return days == 0 ? "Today" : days == 1 ? "1 day ago" : days + " days ago";
    }

    private String formatDateTime(long timestamp) {
        // 12-hour clock with an AM/PM marker, in the device locale, for example "05 Mar 2024,
        // 02:30 PM".
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());
        return sdf.format(new Date(timestamp));
    }

    private void filterList(String query) {
        acceptedList.clear();
        // An empty query matches every row, because contains("") is always true.
        String lowerQuery = query.toLowerCase();
        for (BookingItem item : fullList) {
            if (item.workerName.toLowerCase().contains(lowerQuery) ||
                    item.status.toLowerCase().contains(lowerQuery) ||
                    item.date.toLowerCase().contains(lowerQuery) ||
                    item.type.toLowerCase().contains(lowerQuery) ||
                    item.price.toLowerCase().contains(lowerQuery) ||
                    item.phone.toLowerCase().contains(lowerQuery)) {
                acceptedList.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only the UPI request code; other results pass through to the superclass alone.
        if (requestCode == PayAdapter.UPI_PAYMENT_REQUEST) {
            // Check network before processing payment result
            if (!isNetworkAvailable()) {
                // While offline it returns without recording anything, even if the payment app
                // reported success.
                showOfflineMessage();
                Toast.makeText(this, "Payment status unknown - check connection", Toast.LENGTH_LONG).show();
                return;
            }

            if (data != null) {
                String resp = data.getStringExtra("response");

                // A case-insensitive substring check. "success" is tested before "fail", and any
                // other or missing response counts as cancelled.
                if (resp != null && resp.toLowerCase().contains("success")) {
                    Toast.makeText(this, "Payment Successful", Toast.LENGTH_SHORT).show();

                    if (lastPaidItem != null) {
                        // Two independent writes. Neither waits for the other, so one can succeed
                        // while the other fails.
                        processSecurePayment(lastPaidItem, "upi");
                        saveTransactionHistory(lastPaidItem, "upi");
                    }

                } else if (resp != null && resp.toLowerCase().contains("fail")) {
                    Toast.makeText(this, "Payment Failed", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Payment Cancelled", Toast.LENGTH_SHORT).show();

                }
            } else {
                Toast.makeText(this, "Payment Cancelled", Toast.LENGTH_SHORT).show();

            }
        }
    }

    private void processSecurePayment(BookingItem item, String paymentMethod) {
        // Check network first
        if (!isNetworkAvailable()) {
            showOfflineMessage();
            return;
        }

        String userId = FirebaseAuth.getInstance().getUid();
        if (userId == null) {
            return;
        }

        try {
            // A price of "N/A" or any other non-numeric text throws NumberFormatException, which
            // the catch below reports.
            double amountValue = Double.parseDouble(item.price);

            // Accepts 1 to 10000 inclusive. For example, "0.5" and "10000.01" are rejected, while
            // "1" and "10000" pass.
            if (amountValue < 1.0 || amountValue > 10000.0) {
                Toast.makeText(this, "Invalid amount", Toast.LENGTH_SHORT).show();
                return;
            }

            Map<String, Object> paymentData = new HashMap<>();
            paymentData.put("senderId", userId);
            paymentData.put("receiverId", item.workerId);
            paymentData.put("amount", amountValue);
            paymentData.put("createdOn", System.currentTimeMillis());
            paymentData.put("status", "success");
            // The id comes from the current millisecond, so two calls in the same millisecond get
            // the same txnId.
            paymentData.put("txnId", "TXN" + System.currentTimeMillis());
            // Holds both user ids in one array field, next to the separate senderId and
            // receiverId.
            paymentData.put("participants", Arrays.asList(userId, item.workerId));
            paymentData.put("bookingId", item.bookingId);
            paymentData.put("method", paymentMethod);

            firestore.collection("payWithNumber")
                    .add(paymentData)
                    .addOnSuccessListener(documentReference -> {
                        Toast.makeText(this, "Payment processed successfully", Toast.LENGTH_SHORT).show();
                    })
                    .addOnFailureListener(e -> {
                        Toast.makeText(this, "Payment failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    });

        } catch (NumberFormatException e) {
            Toast.makeText(this, "Invalid amount format", Toast.LENGTH_SHORT).show();
        }
    }

    public void saveTransactionHistory(BookingItem item, String method) {
        // Check network first
        if (!isNetworkAvailable()) {
            showOfflineMessage();
            return;
        }

        String userId = FirebaseAuth.getInstance().getUid();
        if (userId == null) return;

        // Reads the payer's own profile first, so the history entry can include their phone
        // number.
        firestore.collection("users").document(userId).get()
                .addOnSuccessListener(userDoc -> {
                    String userPhone = userDoc.getString("phone");
                    if (userPhone == null) userPhone = "N/A";

                    Map<String, Object> txn = new HashMap<>();
                    txn.put("workerId", item.workerId);
                    txn.put("workerName", item.workerName);
                    txn.put("workerPhone", item.phone);
                    // Stored as the booking's price string, unlike payWithNumber, where the amount
                    // is a parsed double.
                    txn.put("amount", item.price);
                    txn.put("date", System.currentTimeMillis());
                    txn.put("status", "success");
                    txn.put("method", method);
                    txn.put("userId", userId);
                    txn.put("userPhone", userPhone);

                    // The write has no listeners, so its result is never reported to the user.
                    firestore.collection("userPaytransactions").add(txn);
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(this, "Failed to fetch user phone", Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Logs a cash payment together with the given otp. This method makes no payment-app call and
     * does not check the amount.
     */
    public void saveCashPayment(BookingItem item, String otp) {
        // Check network first
        if (!isNetworkAvailable()) {
            showOfflineMessage();
            Toast.makeText(this, "Cannot save cash payment - offline", Toast.LENGTH_SHORT).show();
            return;
        }

        String userId = FirebaseAuth.getInstance().getUid();
        if (userId == null) return;

        Map<String, Object> cash = new HashMap<>();
        cash.put("bookingId", item.bookingId);
        cash.put("workerId", item.workerId);
        cash.put("workerName", item.workerName);
        cash.put("workerPhone", item.phone);
        cash.put("userId", userId);
        cash.put("amount", item.price);
        cash.put("otp", otp);
        cash.put("date", System.currentTimeMillis());
        cash.put("status", "cash_confirmed");
        // The same two-id participants array that processSecurePayment writes.
        cash.put("participants", Arrays.asList(userId, item.workerId));

        firestore.collection("cashPayments")
                .add(cash)
                .addOnSuccessListener(documentReference -> {
                    Toast.makeText(this, "Cash payment logged successfully", Toast.LENGTH_SHORT).show();
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(this, "Failed to log cash payment: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
    }
}
