/*
 * Shows the signed-in user's wallet. A live listener on the user's own document fills the
 * greeting, the card holder name, the masked holder id and the balance. A one-time read of all
 * user documents builds a uid-to-name-and-phone map, and only after that does a live listener on
 * payWithNumber start, so each payment can be labelled with names. Every transaction snapshot
 * rebuilds the shared list, sorts it newest first and hands it to the adapter, and tapping a row
 * opens a detail sheet with copy and share actions. onDestroy removes both listeners.
 */
package com.galvenia.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class W_WalletActivity extends BaseActivity {
    private TextView tvEmpty, tvWorkerName, tvWalletBalance,tvCardHolderName, tvCardHolderId;
    private RecyclerView recyclerView;
    private TransactionAdapter adapter;
    private FirebaseFirestore firestore;
    /**
     * Set in onCreate from FirebaseAuth, and the screen finishes when it is null, so the queries
     * and the adapter's sender comparison run with a non-null uid.
     */
    private String currentUid;
    /**
     * Both registrations are kept so that onDestroy can detach them; transactionListener stays
     * null until the users read succeeds.
     */
    private ListenerRegistration walletListener;
    private ListenerRegistration transactionListener;
    private ImageView imgSmiley, btnToggleVisibility;

    /**
     * The adapter holds this same list instance, so it must be mutated in place (cleared and
     * refilled) rather than replaced, or the adapter would keep showing the old list.
     */
    private final List<TransactionItem> transactionList = new ArrayList<>();

    // 0 - fullName, 1 - phone
    private final Map<String, String[]> userMap = new HashMap<>();
    /**
     * Starts false, so the balance is masked when the screen opens; currentWalletAmount caches the
     * last value from the wallet listener so toggling can reveal it without another read.
     */
    private boolean isBalanceVisible = false;
    private long currentWalletAmount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_wallet);
        ImageView backPage=findViewById(R.id.back_page);
        backPage.setOnClickListener(v ->  onBackPressed());
        tvWorkerName = findViewById(R.id.tvWorkerName);
        tvWalletBalance = findViewById(R.id.tvAmount);
        tvEmpty = findViewById(R.id.tvEmpty);
        tvCardHolderName = findViewById(R.id.tvCardHolderName);
        tvCardHolderId = findViewById(R.id.tvCardHolderid);
        imgSmiley = findViewById(R.id.imgSmiley);
        btnToggleVisibility = findViewById(R.id.btnToggleVisibility);
        recyclerView = findViewById(R.id.recyclerTransactions);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TransactionAdapter(transactionList, this);
        recyclerView.setAdapter(adapter);

        // With no signed-in user the screen closes before any Firestore work, and the return keeps
        // observeWallet from building a document reference with a null id.
        currentUid = FirebaseAuth.getInstance().getUid();
        if (currentUid == null) {
            finish();
            return;
        }

        firestore = FirebaseFirestore.getInstance();
        btnToggleVisibility.setOnClickListener(v -> toggleWalletVisibility());

        // The two loads run independently: the wallet display does not need the user map, but the
        // transaction list does, which is why loadUsersAndTransactions chains its own listener.
        observeWallet();
        loadUsersAndTransactions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listeners stops snapshot callbacks from touching this screen's views after
        // it is gone.
        if (walletListener != null) walletListener.remove();
        if (transactionListener != null) transactionListener.remove();
    }

    /**
     * Flips between the masked text and the cached amount, e.g. with 1500 cached the first tap
     * shows "₹ 1500" and the next tap masks it again; the icon is swapped to match.
     */
    private void toggleWalletVisibility() {
        if (isBalanceVisible) {
            tvWalletBalance.setText("₹ XXXXX");
            btnToggleVisibility.setImageResource(R.drawable.show);
            isBalanceVisible = false;
        } else {
            tvWalletBalance.setText("₹ " + currentWalletAmount);
            btnToggleVisibility.setImageResource(R.drawable.hide);
            isBalanceVisible = true;
        }
    }

    /**
     * Keeps only the last two characters behind a fixed mask, e.g. "9876543210" becomes
     * "xxxxxxxx10"; null or a one-character value gives the fixed "xxxxxx" instead of throwing in
     * substring.
     */
    private String maskPhone(String phone) {
        if (phone == null || phone.length() < 2) return "xxxxxx";
        return "xxxxxxxx" + phone.substring(phone.length() - 2);
    }
    /**
     * Fires once at once and again on every change to users/{uid}; on error only a toast is shown
     * and the views keep their previous values, and a missing document is ignored.
     */
    private void observeWallet() {
        walletListener = firestore.collection("users").document(currentUid)
                .addSnapshotListener((snapshot, e) -> {
                    if (e != null) {
                        Toast.makeText(this, "Failed to load wallet info", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (snapshot != null && snapshot.exists()) {
                        String fullName = snapshot.getString("fullName");
                        String phone = snapshot.getString("phone");
                        Long wallet = snapshot.getLong("wallet");
                        String photoUrl = snapshot.getString("photoUrl");
                        // A missing wallet field counts as 0, so both the listener and a later
                        // toggle show "₹ 0" rather than null.
                        if (wallet == null) wallet = 0L;
                        currentWalletAmount = wallet;

                        // Honours the current visibility so a live balance update never unmasks
                        // the balance on its own.
                        if (!isBalanceVisible) {
                            tvWalletBalance.setText("₹ XXXXX");
                        } else {
                            tvWalletBalance.setText("₹ " + wallet);
                        }

                        tvWorkerName.setText(fullName != null ? "Hi, " + fullName : "Hi, Worker");
                        tvCardHolderName.setText(fullName != null ? fullName : "Worker");

                        // An empty or missing phone gets the fully masked fixed id instead of
                        // going through maskPhone.
                        if (phone != null && !phone.isEmpty()) {
                            tvCardHolderId.setText(maskPhone(phone) + "@galvenia");
                        } else {
                            tvCardHolderId.setText("xxxxxxxxxx@galvenia");
                        }

                        if (photoUrl != null && !photoUrl.isEmpty()) {
                            imgSmiley.setImageResource(R.drawable.galvenia);
                        } else {
                            imgSmiley.setImageResource(R.drawable.galvenia);
                        }
                    }
                });
    }

    /**
     * Reads the whole users collection once rather than listening, so the map reflects users as of
     * this read; any uid not in it is shown as "Unknown" / "N/A" in the list.
     */
    private void loadUsersAndTransactions() {
        firestore.collection("users").get()
                .addOnSuccessListener(snapshot -> {
                    // A screen already closed starts no transaction listener, which onDestroy
                    // could no longer remove.
                    if (isDestroyed()) return;
                    // Cleared before filling so a repeated load cannot leave stale entries.
                    userMap.clear();
                    for (DocumentSnapshot doc : snapshot.getDocuments()) {
                        String uid = doc.getId();
                        String name = doc.getString("fullName");
                        String phone = doc.getString("phone");
                        // Defaults are stored here so every map entry holds two non-null strings,
                        // index 0 the name and index 1 the phone.
                        userMap.put(uid, new String[]{
                                name != null ? name : "Unknown",
                                phone != null ? phone : "N/A"
                        });
                    }
                    // Started only after the map is filled, so the first transaction snapshot can
                    // already resolve names.
                    loadAllTransactions();
                })
                .addOnFailureListener(e -> Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    /**
     * Matches documents whose participants array contains this uid, so both sent and received
     * payments arrive through one query; each snapshot carries the full result set.
     */
    private void loadAllTransactions() {
        transactionListener = firestore.collection("payWithNumber")
                .whereArrayContains("participants", currentUid)
                .addSnapshotListener((snapshot, e) -> {
                    if (e != null) {
                        Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (snapshot != null) {
                        // The list is rebuilt from scratch on every snapshot, so deleted documents
                        // disappear and entries never duplicate.
                        transactionList.clear();
                        for (DocumentSnapshot doc : snapshot.getDocuments()) {
                            String senderId = doc.getString("senderId");
                            String receiverId = doc.getString("receiverId");
                            Long amount = doc.getLong("amount");
                            String status = doc.getString("status");
                            String txnId = doc.getString("txnId");

                            // createdOn may be a Firestore Timestamp or a Long in milliseconds;
                            // any other type or a missing field leaves 0, which sorts such entries
                            // to the end.
                            Object createdOnObj = doc.get("createdOn");
                            long timestamp = 0;
                            if (createdOnObj instanceof Timestamp) {
                                timestamp = ((Timestamp) createdOnObj).toDate().getTime();
                            } else if (createdOnObj instanceof Long) {
                                timestamp = (Long) createdOnObj;
                            }
                            // A uid absent from the map, including a null senderId or receiverId,
                            // yields null here and falls back to "Unknown" / "N/A" below.
                            String[] senderInfo = userMap.get(senderId);
                            String[] receiverInfo = userMap.get(receiverId);

                            TransactionItem item = new TransactionItem(
                                    senderId,
                                    receiverId,
                                    amount != null ? amount : 0L,
                                    timestamp,
                                    status != null ? status : "unknown",
                                    senderInfo != null ? senderInfo[0] : "Unknown",
                                    senderInfo != null ? senderInfo[1] : "N/A",
                                    receiverInfo != null ? receiverInfo[0] : "Unknown",
                                    receiverInfo != null ? receiverInfo[1] : "N/A",
                                    txnId != null ? txnId : "N/A"
                            );
                            transactionList.add(item);
                        }

                        // Descending by timestamp, e.g. items at 2000 and 1000 come out as 2000
                        // then 1000.
                        transactionList.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));
                        // The empty message shows only when the query returned no documents.
                        tvEmpty.setVisibility(transactionList.isEmpty() ? View.VISIBLE : View.GONE);
                        // The whole data set is reported changed because the list was rebuilt
                        // rather than edited item by item.
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Holds one payment row with name, phone, status and txnId already defaulted by the listener,
     * so the adapter and sheet concatenate them without null checks.
     */
    static class TransactionItem {
        String senderId, receiverId, status;
        long amount, timestamp;
        String senderName, senderPhone, receiverName, receiverPhone, txnId;

        TransactionItem(String senderId, String receiverId, long amount, long timestamp,
                        String status, String senderName, String senderPhone,
                        String receiverName, String receiverPhone, String txnId) {
            this.senderId = senderId;
            this.receiverId = receiverId;
            this.amount = amount;
            this.timestamp = timestamp;
            this.status = status;
            this.senderName = senderName;
            this.senderPhone = senderPhone;
            this.receiverName = receiverName;
            this.receiverPhone = receiverPhone;
            this.txnId = txnId;
        }
    }

    /**
     * An inner class, so it reads the activity's currentUid, maskPhone and layout inflater
     * directly.
     */
    class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.VH> {
        List<TransactionItem> data;
        Context ctx;
        /**
         * One formatter serves list rows, the detail sheet and the share text, giving a
         * day-month-year date with a 12-hour time and AM/PM marker.
         */
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());

        TransactionAdapter(List<TransactionItem> data, Context ctx) {
            this.data = data;
            this.ctx = ctx;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.item_alltransaction, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            TransactionItem item = data.get(position);
            // The row is "sent" only when this user is the sender; every other case, including a
            // null senderId, is shown as received.
            boolean isSender = currentUid.equals(item.senderId);

            // The row names the other party: the receiver for outgoing payments, the sender for
            // incoming ones.
            String counterpartyName = isSender ? item.receiverName : item.senderName;
            String counterpartyPhone = isSender ? item.receiverPhone : item.senderPhone;

            holder.tvTitle.setText(counterpartyName + "\n(" + maskPhone(counterpartyPhone) + ")");
            holder.tvAmount.setText("₹" + item.amount);
            holder.tvSubtitle.setText((isSender ? "Debited from Wallet • " : "Credited to Wallet • ")
                    + sdf.format(new Date(item.timestamp)));
            holder.tvStatusText.setText(isSender
                    ? "Paid"
                    : "Received");
            // Only a status equal to "completed", ignoring case, counts as success; every other
            // value, including the "unknown" default, is labelled Failed.
            if ("completed".equalsIgnoreCase(item.status)) {
                holder.tvStatus.setText("Success");
                holder.tvStatus.setTextColor(Color.WHITE);
            }
            else {
                holder.tvStatus.setText("Failed");
                holder.tvStatus.setTextColor(Color.parseColor("#F44336"));
            }

            holder.imgIcon.setImageResource(isSender
                    ? R.drawable.up_right_arrow
                    : R.drawable.down_left_arrow);
            holder.imgIcon.setColorFilter(Color.parseColor("#4CAF50"));

            // The click captures this item and the direction computed at bind time, so the sheet
            // shows what the row shows.
            holder.itemView.setOnClickListener(v -> showBottomSheet(item, isSender));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Builds a new dialog on every tap, inflating the sheet layout from the activity context.
         */
        private void showBottomSheet(TransactionItem item, boolean isSender) {
            BottomSheetDialog dialog = new BottomSheetDialog(ctx);
            View sheetView = LayoutInflater.from(ctx).inflate(R.layout.bottomsheet_wallet_transaction, null);
            dialog.setContentView(sheetView);

            TextView tvAmount = sheetView.findViewById(R.id.tvAmount);
            TextView tvDate = sheetView.findViewById(R.id.tvDate);
            TextView tvStatus = sheetView.findViewById(R.id.tvStatus);
            TextView tvFrom = sheetView.findViewById(R.id.tvFrom);
            TextView tvTo = sheetView.findViewById(R.id.tvTo);
            TextView tvTxnId = sheetView.findViewById(R.id.tvTxnId);
            ImageView btnCopyTxn = sheetView.findViewById(R.id.btnCopyTxn);
            TextView tvResultMessage = sheetView.findViewById(R.id.tvResultMessage);
            Button btnPayAgain = sheetView.findViewById(R.id.btnPayAgain);
            Button btnShare = sheetView.findViewById(R.id.btnShare);

            // The same rule as the list: only "completed" is a success.
            boolean completed = "completed".equalsIgnoreCase(item.status);
            tvAmount.setText("₹" + item.amount);
            tvDate.setText(sdf.format(new Date(item.timestamp)));
            // Three outcomes: any non-completed status is a failure, otherwise the text depends on
            // whether this user sent or received.
            tvStatus.setText(!completed ? "Payment Failed" : isSender ? "Payment Successful" : "Amount Received");
            tvFrom.setText("From: " + item.senderName + " (" + maskPhone(item.senderPhone) + ")");
            tvTo.setText("To: " + item.receiverName + " (" + maskPhone(item.receiverPhone) + ")");
            tvTxnId.setText("Txn ID: " + item.txnId);

            btnCopyTxn.setOnClickListener(v -> {
                ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("TxnId", item.txnId));
                Toast.makeText(ctx, "Transaction ID copied", Toast.LENGTH_SHORT).show();
            });


            // The result message is set only when the inflated sheet contains this view; failures
            // set text and colour but no background.
            if (tvResultMessage != null) {
                if (!completed) {
                    tvResultMessage.setText("❌ Payment of \u20b9" + item.amount + " failed");
                    tvResultMessage.setTextColor(Color.parseColor("#F44336"));
                } else if (isSender) {
                    tvResultMessage.setText("✅ You paid \u20b9" + item.amount + " successfully");
                    tvResultMessage.setTextColor(Color.parseColor("#2E7D32"));
                    tvResultMessage.setBackgroundResource(R.drawable.bg_success_message);
                } else {
                    tvResultMessage.setText("💰 You received \u20b9" + item.amount + " successfully");
                    tvResultMessage.setTextColor(Color.parseColor("#1565C0"));
                    tvResultMessage.setBackgroundResource(R.drawable.bg_receive_message);
                }
            }

            // The shared text carries the raw status string from the document, not the
            // Success/Failed label used on screen.
            btnShare.setOnClickListener(v -> {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        "Transaction of ₹" + item.amount + " on " + sdf.format(new Date(item.timestamp))
                                + "\nStatus: " + item.status
                                + "\nTxn ID: " + item.txnId
                                + "\nFrom: " + item.senderName + " (" + maskPhone(item.senderPhone) + ")"
                                + "\nTo: " + item.receiverName + " (" + maskPhone(item.receiverPhone) + ")");
                // A chooser lets the user pick the receiving app each time.
                ctx.startActivity(Intent.createChooser(sendIntent, "Share Transaction"));
            });

            btnPayAgain.setOnClickListener(v -> {
                Toast.makeText(ctx, "Reinitiating payment of ₹" + item.amount, Toast.LENGTH_SHORT).show();
            });

            // The dialog is shown only after every view and listener has been set up.
            dialog.show();
        }

        class VH extends RecyclerView.ViewHolder {
            TextView tvTitle, tvSubtitle, tvAmount, tvStatus,tvStatusText;
            ImageView imgIcon;

            VH(@NonNull View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvSubtitle = itemView.findViewById(R.id.tvSubtitle);
                tvAmount = itemView.findViewById(R.id.tvAmount);
                tvStatus = itemView.findViewById(R.id.tvStatus);
                tvStatusText = itemView.findViewById(R.id.tvStatusText);
                imgIcon = itemView.findViewById(R.id.imgIcon);
            }
        }
    }
}
