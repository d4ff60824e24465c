/*
 * Lists the signed-in user's payment transactions from the userPaytransactions collection by
 * merging two live Firestore queries: one matches the user's UID, and the other matches their
 * phone number when the account has one. Both snapshot listeners feed one shared list and an
 * id-keyed map, so a document matched by both queries appears once. After each snapshot the list
 * is re-sorted, the adapter redraws and the count label is refreshed. The adapter binds each row
 * from that same list and, on every bind, reads the worker's users document to fill in their trade
 * and photo.
 */
package com.galvenia.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class U_UserTransactionsActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private UserTransactionAdapter adapter;
    private TextView tvTxnSummary;

    private FirebaseFirestore firestore;
    /**
     * Kept so removeListeners can detach both queries; phoneListener stays null when the account
     * has no phone number and the second query is never started.
     */
    private ListenerRegistration userIdListener, phoneListener;

    /**
     * Owned by the activity and handed to the adapter by reference, so every change made here is
     * what the adapter draws after notifyDataSetChanged.
     */
    private final List<UserTransaction> txList = new ArrayList<>();
    // Already added docs by id: avoids duplicates, and a doc that changes replaces its entry
    private final Map<String, UserTransaction> seenDocs = new HashMap<>();

    /**
     * Wires the list, back icon and summary label before loading, because the snapshot listeners
     * call notifyDataSetChanged on the adapter and write to the summary label.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_transactions);

        recyclerView = findViewById(R.id.recyclerViewTransactions);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new UserTransactionAdapter(txList, this);
        recyclerView.setAdapter(adapter);

        ImageView back = findViewById(R.id.icback);
        back.setOnClickListener(v -> onBackPressed());

        tvTxnSummary = findViewById(R.id.tvTxnSummary);
        firestore = FirebaseFirestore.getInstance();

        loadTransactions();
    }

    /**
     * Starts the live queries. With no signed-in user it shows a toast and starts nothing, so the
     * list stays empty and the summary label keeps its layout text.
     */
    private void loadTransactions() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user == null) {
            Toast.makeText(this, "Not logged in", Toast.LENGTH_SHORT).show();
            return;
        }

        String uid = user.getUid();
        // getPhoneNumber can be null or empty for accounts without a phone, and that is what
        // decides whether the second query is started below.
        String phone = user.getPhoneNumber();

        // Reset local list + duplicate tracker
        txList.clear();
        seenDocs.clear();

        // Query by userId (latest -> oldest)
        userIdListener = firestore.collection("userPaytransactions")
                .whereEqualTo("userId", uid)
                .orderBy("date", Query.Direction.DESCENDING)
                .addSnapshotListener((snapshots, error) -> {

                    // Events that arrive once no user is signed in are dropped, so they neither
                    // show a toast nor change the list.
                    if (FirebaseAuth.getInstance().getCurrentUser() == null) return;

                    if (error != null) {
                        Toast.makeText(this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (snapshots == null) return;

                    // Each query is ordered by date on its own. Entries from the second listener
                    // are appended after the first, so the combined list is sorted again, newest
                    // first.
                    for (DocumentSnapshot doc : snapshots.getDocuments()) {
                        // Both listeners write into the same list. A document that matches both
                        // queries is added only once, by whichever snapshot arrives first. Later
                        // snapshots append IDs not seen yet and replace the entries of seen ones.
                        if (!seenDocs.containsKey(doc.getId())) {   // duplicate protection
                            // toObject fills UserTransaction's public fields by name and can
                            // return null; then the document is skipped and its id is not
                            // recorded, so a later snapshot treats it as new again.
                            UserTransaction tx = doc.toObject(UserTransaction.class);
                            if (tx != null) {
                                txList.add(tx);
                                seenDocs.put(doc.getId(), tx);
                            }
                        } else {
                            UserTransaction tx = doc.toObject(UserTransaction.class);
                            // put returns the object previously stored under this id.
                            // UserTransaction does not override equals, so indexOf finds that
                            // exact object in txList by identity, and set swaps the fresh copy
                            // into its slot, keeping the list and the map pointing at the same
                            // objects.
                            if (tx != null) txList.set(txList.indexOf(seenDocs.put(doc.getId(), tx)), tx);
                        }
                    }
                    // Compares b before a on the long date field, so larger values come first; for
                    // example, dates 300, 100 and 200 end up as 300, 200, 100.
                    Collections.sort(txList, (a, b) -> Long.compare(b.date, a.date));
                    adapter.notifyDataSetChanged();
                    updateSummary();
                });

        // Query by userPhone (if available, also latest -> oldest)
        if (phone != null && !phone.isEmpty()) {
            // Handled exactly like the userId listener; documents the first query already added
            // only have their existing entries replaced, and the count does not grow for them.
            phoneListener = firestore.collection("userPaytransactions")
                    .whereEqualTo("userPhone", phone)
                    .orderBy("date", Query.Direction.DESCENDING)
                    .addSnapshotListener((snapshots, error) -> {

                        if (FirebaseAuth.getInstance().getCurrentUser() == null) return;

                        if (error != null) {
                            Toast.makeText(this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (snapshots == null) return;

                        for (DocumentSnapshot doc : snapshots.getDocuments()) {
                            if (!seenDocs.containsKey(doc.getId())) { // duplicate protection
                                UserTransaction tx = doc.toObject(UserTransaction.class);
                                if (tx != null) {
                                    txList.add(tx);
                                    seenDocs.put(doc.getId(), tx);
                                }
                            } else {
                                UserTransaction tx = doc.toObject(UserTransaction.class);
                                if (tx != null) txList.set(txList.indexOf(seenDocs.put(doc.getId(), tx)), tx);
                            }
                        }
                        Collections.sort(txList, (a, b) -> Long.compare(b.date, a.date));
                        adapter.notifyDataSetChanged();
                        updateSummary();
                    });
        }
    }

    /**
     * Shows the string resource, a colon and the size of the merged list, so a transaction matched
     * by both userId and phone counts once.
     */
    private void updateSummary() {
        tvTxnSummary.setText(getString(R.string.total_transactions) + ": " + txList.size());
    }

    private void performLogout() {
        removeListeners();
        FirebaseAuth.getInstance().signOut();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Detaches each registered listener and nulls its field, so a repeated call finds both fields
     * null and does nothing more.
     */
    private void removeListeners() {
        if (userIdListener != null) {
            userIdListener.remove();
            userIdListener = null;
        }
        if (phoneListener != null) {
            phoneListener.remove();
            phoneListener = null;
        }
    }

    /**
     * Removing the listeners here stops snapshot callbacks from touching the list, adapter and
     * label after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeListeners();
    }

    // -------------------- MODEL --------------------
    public static class UserTransaction {
        /**
         * Public fields whose names match the document fields let toObject fill them through the
         * implicit no-argument constructor. amount is kept as text and shown as is, while date is
         * a number read as epoch milliseconds for sorting and display.
         */
        public String userId, userPhone, workerId, workerName, workerPhone, status, method, amount, workerType;
        public long date;
    }

    // -------------------- ADAPTER --------------------
    public static class UserTransactionAdapter extends RecyclerView.Adapter<UserTransactionAdapter.ViewHolder> {
        /**
         * The activity's txList itself; the adapter only reads it by position, and the activity
         * does all the changes.
         */
        private final List<UserTransaction> list;
        private final Context context;
        /**
         * Used for the worker lookup that runs on every bind.
         */
        private final FirebaseFirestore db;

        public UserTransactionAdapter(List<UserTransaction> list, Context context) {
            this.list = list;
            this.context = context;
            this.db = FirebaseFirestore.getInstance();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_user_transaction, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            UserTransaction tx = list.get(position);

            // Missing text fields show "-", and a missing amount shows as 0 after the currency
            // sign.
            holder.tvWorkerName.setText(tx.workerName != null ? tx.workerName : "-");
            holder.tvWorkerPhone.setText(tx.workerPhone != null ? tx.workerPhone : "-");
            holder.tvAmount.setText("\u20b9" + (tx.amount != null ? tx.amount : "0"));
            holder.tvMethod.setText(tx.method != null ? tx.method : "-");
            holder.tvStatus.setText(tx.status != null ? tx.status : "-");

            try {
                // A new formatter is made per bind and uses the device's locale and time zone; a
                // document without a date gives 0, which formats as the epoch instant rather than
                // "Invalid date".
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());
                holder.tvDate.setText(sdf.format(new Date(tx.date)));
            } catch (Exception e) {
                holder.tvDate.setText("Invalid date");
            }

            // ---------------- FETCH WORKER DETAILS ----------------
            // The row is tagged with the worker it shows now, so a lookup that returns after the
            // row was reused for another transaction is ignored.
            holder.itemView.setTag(tx.workerId);
            // A null or empty workerId skips the lookup and goes straight to the placeholder trade
            // and avatar in the else branch.
            if (tx.workerId != null && !tx.workerId.isEmpty()) {
                // The worker lookup is a separate read on every bind, including rebinds while
                // scrolling. Until it returns, a reused row shows neither the last worker's trade
                // nor their photo (clearing also stops a photo load still running for it).
                holder.tvWorkerType.setText("-");
                Glide.with(context).clear(holder.imgWorkerTxn);
                db.collection("users").document(tx.workerId)
                        .get()
                        .addOnSuccessListener(doc -> {
                            // The lambda captured tx from this bind. If the row's tag now holds
                            // another worker's id, the row was rebound and this result is dropped;
                            // a rebind for the same worker still accepts it, since the data is the
                            // same.
                            if (!tx.workerId.equals(holder.itemView.getTag())) return;
                            String photoUrl = doc.getString("photoUrl");
                            String type = doc.getString("type");

                            holder.tvWorkerType.setText(type != null ? type : "-");

                            // "default" is handled like a missing URL and shows the bundled
                            // avatar. A real URL loads circle-cropped, with the avatar shown while
                            // loading and on error.
                            if (photoUrl != null && !photoUrl.equals("default")) {
                                Glide.with(context)
                                        .load(photoUrl)
                                        .placeholder(R.drawable.avtar)
                                        .error(R.drawable.avtar)
                                        .circleCrop()
                                        .into(holder.imgWorkerTxn);
                            } else {
                                holder.imgWorkerTxn.setImageResource(R.drawable.avtar);
                            }
                        })
                        .addOnFailureListener(e -> {
                            // A failed lookup resets to the placeholders only if the row still
                            // shows this worker.
                            if (!tx.workerId.equals(holder.itemView.getTag())) return;
                            holder.tvWorkerType.setText("-");
                            holder.imgWorkerTxn.setImageResource(R.drawable.avtar);
                        });
            } else {
                holder.tvWorkerType.setText("-");
                holder.imgWorkerTxn.setImageResource(R.drawable.avtar);
            }
        }

        @Override
        public int getItemCount() {
            // Reads the shared list, so the count follows txList after each notifyDataSetChanged.
            return list.size();
        }

        /**
         * Holds the row's views, found once when the holder is created, so binds don't search the
         * layout again.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvWorkerName, tvWorkerPhone, tvAmount, tvMethod, tvStatus, tvDate, tvWorkerType;
            ImageView imgWorkerTxn;

            ViewHolder(View itemView) {
                super(itemView);
                tvWorkerType = itemView.findViewById(R.id.tvWorkerType);
                tvWorkerName = itemView.findViewById(R.id.tvWorkerTxnName);
                tvWorkerPhone = itemView.findViewById(R.id.tvWorkerPhone);
                tvAmount = itemView.findViewById(R.id.tvTxnAmount);
                tvMethod = itemView.findViewById(R.id.tvTxnMethod);
                tvStatus = itemView.findViewById(R.id.tvTxnStatus);
                tvDate = itemView.findViewById(R.id.tvTxnDate);
                imgWorkerTxn = itemView.findViewById(R.id.imgWorkerTxn);
            }
        }
    }
}
