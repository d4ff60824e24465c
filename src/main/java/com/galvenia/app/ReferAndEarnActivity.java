/*
 * Shows the signed-in user's wallet balance, referral code and the referrals they made, and lets
 * them copy or share the code. loadReferralData reads the user document, then queries
 * referralRecords whose referrer is this user. It counts and sums those records for the totals,
 * and reads each referred user's document to build a ReferralModel row. Each row is appended to
 * referralList, the same list the adapter holds. Copy and share read the code back from its
 * TextView, so they act on whatever text it shows at the time of the tap.
 */
package com.galvenia.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;
import java.util.List;

public class ReferAndEarnActivity extends BaseActivity {

    private TextView tvWalletBalance, tvTotalReferrals, tvTotalEarnings, tvReferralCode;
    private Button btnShare,btnCopy;
    private RecyclerView rvReferrals;
    private List<ReferralModel> referralList;
    private ReferralAdapter referralAdapter;
    private FirebaseAuth mAuth;
    private FirebaseFirestore db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refer_and_earn);


        ImageView icback = findViewById(R.id.icback);
        icback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns through the normal back handling instead of starting a new screen.
                onBackPressed();
            }
        });

        // Initialize views
        tvWalletBalance = findViewById(R.id.tv_wallet);
        tvTotalReferrals = findViewById(R.id.tv_referrals_total);
        tvTotalEarnings = findViewById(R.id.tv_total_earnings);
        tvReferralCode = findViewById(R.id.tv_referral_code);
        btnShare = findViewById(R.id.btn_share);
        btnCopy = findViewById(R.id.btn_copy);
        rvReferrals = findViewById(R.id.rv_referrals);

        // Setup RecyclerView
        referralList = new ArrayList<>();
        referralAdapter = new ReferralAdapter(referralList);
        rvReferrals.setLayoutManager(new LinearLayoutManager(this));
        rvReferrals.setAdapter(referralAdapter);

        // Firebase
        mAuth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();

        loadReferralData();

        btnShare.setOnClickListener(v -> shareReferralCode());
        btnCopy.setOnClickListener(v -> copyReferralCode());


    }

    private void loadReferralData() {
        // Requires a signed-in user; getCurrentUser is dereferenced without a null check.
        String uid = mAuth.getCurrentUser().getUid();

        db.collection("users").document(uid).get().addOnSuccessListener(userDoc -> {
            if (userDoc.exists()) {
                // The wallet is read as a whole number and shown with a rupee sign, for example
                // "₹250".
                long wallet = userDoc.contains("wallet") ? userDoc.getLong("wallet") : 0;
                // "N/A" doubles as a marker that copyReferralCode and shareReferralCode treat as
                // having no code.
                String referralCode = userDoc.contains("referralCode") ? userDoc.getString("referralCode") : "N/A";

                tvWalletBalance.setText("₹" + wallet);
                tvReferralCode.setText(referralCode);

                db.collection("referralRecords")
                        .whereEqualTo("referrer", uid)
                        .get()
                        .addOnSuccessListener(refDocs -> {
                            // The count is the number of referral records, including those whose
                            // referred-user lookup has not finished yet.
                            int totalRefs = refDocs.size();
                            long totalEarned = 0;
                            referralList.clear();

                            for (QueryDocumentSnapshot refDoc : refDocs) {
                                String referredUser = refDoc.getString("referredUser");
                                // A record without a reward adds 0 to the total, but it still
                                // counts as a referral.
                                long reward = refDoc.contains("reward") ? refDoc.getLong("reward") : 0;
                                totalEarned += reward;

                                // One read per referral record. The rows are added as these reads
                                // complete, so their order can differ from the query order.
                                db.collection("users").document(referredUser).get().addOnSuccessListener(referredDoc -> {
                                    String name = referredDoc.contains("fullName") ? referredDoc.getString("fullName") : "User";
                                    String role = referredDoc.contains("role") ? referredDoc.getString("role") : "Unknown";

                                    String status = "Pending ⏳";
                                    // Shows Completed only when referralClaimed is present and
                                    // true; otherwise the row stays Pending.
                                    if (referredDoc.contains("referralClaimed") && referredDoc.getBoolean("referralClaimed")) {
                                        status = "Completed ✅";
                                    }

                                    referralList.add(new ReferralModel(name, role, status, reward));
                                    referralAdapter.notifyDataSetChanged();
                                });
                            }

                            // These totals are set right after the loop starts its lookups, so
                            // they can appear before the rows do.
                            tvTotalReferrals.setText(" " + totalRefs);
                            tvTotalEarnings.setText("₹" + totalEarned);
                        });
            }
        });
    }

    private void copyReferralCode() {
        String code = tvReferralCode.getText().toString().trim();

        // Copy trims the code before checking it. Share checks the untrimmed text against "N/A".
        if (!code.isEmpty() && !code.equals("N/A")) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Referral Code", code);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "Referral code copied!", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Referral code not available", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareReferralCode() {
        String code = tvReferralCode.getText().toString();
        if (code.trim().isEmpty() || code.equals("N/A")) {
            Toast.makeText(this, "Referral code not available", Toast.LENGTH_SHORT).show();
            return;
        }

        // Build the formatted message
        String shareMessage = getString(
                R.string.referral_message,
                code,
                getString(R.string.galvenia_link) + "\n" + code
        );

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        // A chooser lets the user pick the sharing app each time.
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
    }

    // -------- Referral Model --------
    public static class ReferralModel {
        /**
         * Immutable once built. Each row is a new instance created when its referred user's
         * document arrives.
         */
        private final String name, role, status;
        private final long reward;

        public ReferralModel(String name, String role, String status, long reward) {
            this.name = name;
            this.role = role;
            this.status = status;
            this.reward = reward;
        }

        public String getName() { return name; }
        public String getRole() { return role; }
        public String getStatus() { return status; }
        public long getReward() { return reward; }
    }

    // -------- Adapter --------
    public static class ReferralAdapter extends RecyclerView.Adapter<ReferralAdapter.ReferralViewHolder> {

        /**
         * The same list instance the activity fills, so notifyDataSetChanged is enough to show new
         * rows.
         */
        private final List<ReferralModel> referralList;

        public ReferralAdapter(List<ReferralModel> referrals) {
            this.referralList = referrals;
        }

        @NonNull
        @Override
        public ReferralViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_referral, parent, false);
            return new ReferralViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ReferralViewHolder holder, int position) {
            ReferralModel model = referralList.get(position);
            // Shows the name with the role in parentheses, for example "Asha (worker)".
            holder.tvName.setText(model.getName() + " (" + model.getRole() + ")");
            holder.tvStatus.setText(model.getStatus());
            holder.tvReward.setText("₹" + model.getReward());
        }

        @Override
        public int getItemCount() {
            return referralList.size();
        }

        /**
         * Looks the three text views up once per holder, so binding only sets their text.
         */
        static class ReferralViewHolder extends RecyclerView.ViewHolder {
            TextView tvName, tvStatus, tvReward;

            public ReferralViewHolder(@NonNull View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tv_ref_name);
                tvStatus = itemView.findViewById(R.id.tv_ref_status);
                tvReward = itemView.findViewById(R.id.tv_ref_reward);
            }
        }
    }
}
