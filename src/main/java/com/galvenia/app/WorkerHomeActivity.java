/*
 * Loads the signed-in worker's document once to show the greeting and the saved availability, then
 * writes users/{uid}.online whenever the switch changes. A missing document or blank fullName
 * redirects to UserDetailsActivity before the switch is ever wired. The switch listener is held in
 * a field so it can be detached and re-attached around programmatic changes, which keeps those
 * changes from writing back. The avatar fetches the document again to pass the current name and
 * phone to UserAccountActivity.
 */
package com.galvenia.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

/**
 * The worker's dashboard: greets the worker by name, keeps the availability switch in step with
 * users/{uid}.online, and opens every worker screen (requests, history, wallet, withdraw, send
 * money, directions) plus the account screen from the avatar.
 */
public class WorkerHomeActivity extends BaseActivity {

    private static final String TAG = "WorkerHomeActivity";

    /**
     * Set in onCreate before any listener that uses it, and only when a uid exists.
     */
    private DocumentReference userRef;

    private TextView tvGreeting;
    private ImageView ivProfile;
    private SwitchMaterial switchOnline;
    /**
     * Kept as a field because saveOnline and loadWorker both attach this same instance.
     */
    private CompoundButton.OnCheckedChangeListener onlineListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_home);

        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) {
            Toast.makeText(this, "Session expired. Please log in again.", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        userRef = FirebaseFirestore.getInstance().collection("users").document(uid);

        tvGreeting = findViewById(R.id.tvGreeting);
        ivProfile = findViewById(R.id.ivProfile);
        switchOnline = findViewById(R.id.switchOnline);

        ivProfile.setOnClickListener(v -> openUserAccount());

        findViewById(R.id.btnBookingRequests).setOnClickListener(v ->
                startActivity(new Intent(this, W_BookingRequestActivity.class)));
        findViewById(R.id.btnBookingHistory).setOnClickListener(v ->
                startActivity(new Intent(this, W_WorkerBookingHistoryActivity.class)));
        findViewById(R.id.btnWallet).setOnClickListener(v ->
                startActivity(new Intent(this, W_WalletActivity.class)));
        findViewById(R.id.btnWithdraw).setOnClickListener(v ->
                startActivity(new Intent(this, W_WithdrawActivity.class)));
        findViewById(R.id.btnSendMoney).setOnClickListener(v ->
                startActivity(new Intent(this, W_WorkerSearchActivity.class)));
        findViewById(R.id.btnDirections).setOnClickListener(v ->
                startActivity(new Intent(this, W_DirectionActivity.class)));

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_worker);
        // Selected before the listener is set, so this call does not trigger navigation.
        bottomNavigationView.setSelectedItemId(R.id.nav_home);
        // Same tabs as W_BookingRequestActivity. Home returns true to stay selected; the others
        // open their screen and return false, so home is still selected on return.
        bottomNavigationView.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_home) {
                return true;
            } else if (id == R.id.nav_requests) {
                startActivity(new Intent(this, W_BookingRequestActivity.class));
            } else if (id == R.id.nav_history) {
                startActivity(new Intent(this, W_WorkerBookingHistoryActivity.class));
            } else if (id == R.id.ic_map) {
                startActivity(new Intent(this, W_DirectionActivity.class));
            }
            return false;
        });

        // Built here but attached only in loadWorker, after the saved value is applied.
        onlineListener = (buttonView, isChecked) -> saveOnline(isChecked);

        loadWorker();
    }

    /**
     * Reads the worker's document once for the greeting and the saved availability. A missing or
     * blank fullName sends the worker to UserDetailsActivity, as UserHomeActivity does.
     */
    private void loadWorker() {
        // A document that does not exist opens UserDetailsActivity without the fromHome extra; a
        // blank name opens it with the extra set to true.
        userRef.get()
                .addOnSuccessListener(document -> {
                    if (!document.exists()) {
                        startActivity(new Intent(this, UserDetailsActivity.class));
                        finish();
                        return;
                    }
                    String name = document.getString("fullName");
                    if (name == null || name.trim().isEmpty()) {
                        Log.w(TAG, "Full name missing, asking for it");
                        Intent intent = new Intent(this, UserDetailsActivity.class);
                        intent.putExtra("fromHome", true);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    tvGreeting.setText("Hello, " + name.trim());

                    // The listener is attached only after the saved value is shown, so showing
                    // it does not write it back. The switch stays disabled until then.
                    Boolean online = document.getBoolean("online");
                    // A missing or null online field shows as offline.
                    switchOnline.setChecked(online != null && online);
                    switchOnline.setOnCheckedChangeListener(onlineListener);
                    switchOnline.setEnabled(true);
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Failed to load worker data", e);
                    Toast.makeText(this, "Failed to load your profile", Toast.LENGTH_SHORT).show();
                });
    }

    private void saveOnline(boolean online) {
        // update fails if the document is missing, which reaches the failure branch below.
        userRef.update("online", online)
                .addOnSuccessListener(aVoid -> Toast.makeText(this,
                        online ? "You are now available for work" : "You are now offline",
                        Toast.LENGTH_SHORT).show())
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Failed to save availability", e);
                    Toast.makeText(this, "Failed to update availability", Toast.LENGTH_SHORT).show();
                    // Put the switch back to the stored value without writing again.
                    switchOnline.setOnCheckedChangeListener(null);
                    // The switch has just moved to online, so !online is the value before the tap.
                    switchOnline.setChecked(!online);
                    switchOnline.setOnCheckedChangeListener(onlineListener);
                });
    }

    private void openUserAccount() {
        // Read again on each tap so the account screen gets the current name and phone, not values
        // from loadWorker.
        userRef.get()
                .addOnSuccessListener(document -> {
                    if (document.exists()) {
                        // The fallback applies only to an absent field; a field that exists with a
                        // null value passes null in the extra.
                        String fullName = document.contains("fullName")
                                ? document.getString("fullName")
                                : "Unknown User";
                        String phone = document.contains("phone")
                                ? document.getString("phone")
                                : "N/A";

                        Intent intent = new Intent(this, UserAccountActivity.class);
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
}
