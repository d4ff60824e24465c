/*
 * Shows the signed-in user's withdrawal requests from Firestore as a live, searchable list, with a
 * detail sheet for each entry. onCreate binds a RecyclerView to transactionList and starts a
 * snapshot listener on "withdrawRequests" filtered by workerId and ordered newest first. Each
 * snapshot rebuilds fullList from the documents that have both amount and status, turning account
 * info into display strings and status into flags. It then re-runs filterList with the current
 * search text, which copies the matches into transactionList, the list the adapter reads. Tapping
 * a row opens a bottom sheet with copy, pay-again and share actions, and onDestroy detaches the
 * listener.
 */
package com.galvenia.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class W_TransactionHistoryActivity extends BaseActivity {

    private RecyclerView rvTransactions;
    private TransactionAdapter adapter;
    /**
     * This is the same list object the adapter holds, so it must only be changed in place with
     * clear and addAll; assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<Transaction> transactionList = new ArrayList<>();
    /**
     * Every parsed request, sorted newest first; filterList reads from it and never changes it.
     */
    private ArrayList<Transaction> fullList = new ArrayList<>();
    private EditText etSearch;

    private FirebaseFirestore db;
    /**
     * Kept so onDestroy can remove the listener; it stays null when no user is signed in.
     */
    private ListenerRegistration withdrawListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_history);

        rvTransactions = findViewById(R.id.rvTransactions);
        etSearch = findViewById(R.id.searchInput);

        // The adapter must exist before the listener starts, because each snapshot ends in
        // filterList, which calls adapter.notifyDataSetChanged.
        adapter = new TransactionAdapter(this, transactionList);
        rvTransactions.setLayoutManager(new LinearLayoutManager(this));
        rvTransactions.setAdapter(adapter);

        ImageView icback = findViewById(R.id.icback);
        icback.setOnClickListener(v -> onBackPressed());

        db = FirebaseFirestore.getInstance();
        loadTransactions();

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on each edit, so the list follows the search box as the user types.
                filterList(s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void loadTransactions() {
        String uid = FirebaseAuth.getInstance().getUid();
        // With no signed-in user no listener is attached, and the list stays empty.
        if (uid == null) return;

        withdrawListener = db.collection("withdrawRequests")
                .whereEqualTo("workerId", uid)
                .orderBy("createdOn", Query.Direction.DESCENDING)
                .addSnapshotListener((snapshots, e) -> {
                    // On an error only a toast is shown; both lists keep whatever the last good
                    // snapshot produced.
                    if (e != null) {
                        Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (snapshots == null) return;

                    // Each snapshot holds the full result set, so both lists are rebuilt from
                    // scratch rather than merged. The displayed list keeps the search box's filter.
                    transactionList.clear();
                    fullList.clear();

                    for (DocumentSnapshot doc : snapshots.getDocuments()) {
                        Long amount = doc.getLong("amount");
                        String status = doc.getString("status");
                        Long createdOn = doc.getLong("createdOn");
                        String txnId = doc.getString("transactionId");
                        String accountType = doc.getString("accountType");

                        // Documents lacking amount or status are dropped and never appear in
                        // either list.
                        if (amount != null && status != null) {
                            // accountInfo is read as a nested map; its fields are cast to String
                            // one by one below.
                            Map<String, Object> accountInfo = (Map<String, Object>) doc.get("accountInfo");

                            String name = "";
                            String extra = "";

                            // Bank example: bankName absent and accountNumber "9876543210" give
                            // name "Bank - XXXX3210", with the holder (or "") as the extra line.
                            if ("bank".equalsIgnoreCase(accountType) && accountInfo != null) {
                                String bankName = (String) accountInfo.get("bankName");
                                String holder = (String) accountInfo.get("accountHolder");
                                String accountNumber = (String) accountInfo.get("accountNumber");
                                name = (bankName != null ? bankName : "Bank") + " - " + maskAccount(accountNumber);
                                extra = (holder != null ? holder : "");
                            } else if ("upi".equalsIgnoreCase(accountType) && accountInfo != null) {
                                String holder = (String) accountInfo.get("accountHolder");
                                String upiId = (String) accountInfo.get("upiId");
                                name = "UPI - " + (holder != null ? holder : "");
                                extra = "UPI ID: " + (upiId != null ? upiId : "");
                            }

                            String date = "";
                            // createdOn is treated as epoch milliseconds and formatted in the
                            // device's default locale and time zone; when it is missing the date
                            // stays "".
                            if (createdOn != null) {
                                date = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
                                        .format(new Date(createdOn));
                            }

                            // The flags are matched case-insensitively against one status string,
                            // so at most one is true; an unknown status sets none, and the adapter
                            // then shows the raw text.
                            boolean isFailed = "failed".equalsIgnoreCase(status);
                            boolean isPending = "pending".equalsIgnoreCase(status);
                            boolean isProcessing = "processing".equalsIgnoreCase(status);
                            boolean isSuccess = "success".equalsIgnoreCase(status);

                            // "N/A" marks a missing id; showBottomSheet checks for this exact
                            // value to hide the copy button.
                            if (txnId == null) txnId = "N/A";
                            if (accountType == null) accountType = "unknown";

                            Transaction t = new Transaction(
                                    "Withdraw to", name, extra, amount, date, status,
                                    isFailed, isPending, isProcessing, isSuccess, txnId,
                                    createdOn != null ? createdOn : 0,
                                    accountType
                            );

                            fullList.add(t);
                        }
                    }

                    // Sorts by timestamp, largest first. Collections.sort is stable, so entries
                    // with equal timestamps keep the order the query returned.
                    Collections.sort(fullList, (a, b) -> Long.compare(b.timestamp, a.timestamp));
                    // Re-applies the current search text, so an active filter survives live
                    // updates instead of being reset to the full list.
                    filterList(etSearch.getText().toString());
                });
    }

    /**
     * Keeps only the last four digits: "9876543210" becomes "XXXX3210". A value shorter than four
     * characters, such as "123", is returned unmasked, and null becomes "".
     */
    private String maskAccount(String accountNumber) {
        if (accountNumber == null || accountNumber.length() < 4) return accountNumber != null ? accountNumber : "";
        return "XXXX" + accountNumber.substring(accountNumber.length() - 4);
    }

    /**
     * Called on every keystroke and after each snapshot. An empty query restores the full list.
     */
    private void filterList(String query) {
        // The list is cleared first, so an empty fullList or a query with no matches leaves the
        // screen empty.
        transactionList.clear();
        if (query.isEmpty()) {
            transactionList.addAll(fullList);
        } else {
            String lower = query.toLowerCase(Locale.getDefault());
            for (Transaction t : fullList) {
                // Matching is plain substring search. The amount is matched as its decimal string,
                // so "50" matches 50, 500 and 1500. The text fields are never null here, because
                // loadTransactions stores "" for missing values and skips entries without a
                // status.
                if (String.valueOf(t.amount).contains(lower)
                        || t.status.toLowerCase().contains(lower)
                        || t.date.toLowerCase().contains(lower)
                        || t.name.toLowerCase().contains(lower)
                        || t.extraInfo.toLowerCase().contains(lower)) {
                    transactionList.add(t);
                }
            }
        }
        // A full refresh, since clear and rebuild can change any row.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the registration stops snapshot callbacks once the activity is gone; those
        // callbacks would otherwise keep touching its views and lists.
        if (withdrawListener != null) {
            withdrawListener.remove();
            withdrawListener = null;
        }
    }

    /**
     * Display-ready record built in loadTransactions. name, extraInfo and date are already
     * formatted strings, and timestamp is used only for sorting.
     */
    static class Transaction {
        public String title, name, extraInfo, date, status, txnId, accountType;
        public long amount, timestamp;
        public boolean isFailed, isPending, isProcessing, isSuccess;

        public Transaction(String title, String name, String extraInfo, long amount, String date, String status,
                           boolean isFailed, boolean isPending, boolean isProcessing, boolean isSuccess,
                           String txnId, long timestamp, String accountType) {
            this.title = title;
            this.name = name;
            this.extraInfo = extraInfo;
            this.amount = amount;
            this.date = date;
            this.status = status;
            this.isFailed = isFailed;
            this.isPending = isPending;
            this.isProcessing = isProcessing;
            this.isSuccess = isSuccess;
            this.txnId = txnId;
            this.timestamp = timestamp;
            this.accountType = accountType;
        }
    }

    /**
     * Reads the activity's transactionList by reference, so it shows whatever filterList last put
     * there.
     */
    static class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {
        private Context context;
        private ArrayList<Transaction> transactions;

        public TransactionAdapter(Context context, ArrayList<Transaction> transactions) {
            this.context = context;
            this.transactions = transactions;
        }

        @NonNull
        @Override
        public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_historytransaction, parent, false);
            return new TransactionViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
            Transaction t = transactions.get(position);
            holder.txtTitle.setText(t.title);
            holder.txtName.setText(t.name);
            // The amount is shown as a raw long after the rupee sign, with no digit grouping or
            // decimals.
            holder.txtAmount.setText("₹" + t.amount);
            holder.txtDate.setText(t.date);
            holder.txtExtra.setText(t.extraInfo);

            // Each branch sets text, colour and icon together, since recycled views keep the
            // previous row's values otherwise. An unrecognised status falls through to the grey
            // branch, which shows the raw status.
            if (t.isFailed) {
                holder.txtStatus.setText("Failed");
                holder.txtStatus.setTextColor(Color.RED);
                holder.imgStatus.setImageResource(R.drawable.ic_failed);
            } else if (t.isProcessing) {
                holder.txtStatus.setText("Processing");
                holder.txtStatus.setTextColor(Color.parseColor("#2196F3"));
                holder.imgStatus.setImageResource(R.drawable.ic_pending);
            } else if (t.isPending) {
                holder.txtStatus.setText("Pending");
                holder.txtStatus.setTextColor(Color.parseColor("#FFA000"));
                holder.imgStatus.setImageResource(R.drawable.ic_pending);
            } else if (t.isSuccess) {
                holder.txtStatus.setText("Success");
                holder.txtStatus.setTextColor(Color.parseColor("#388E3C"));
                holder.imgStatus.setImageResource(R.drawable.ic_success);
            } else {
                holder.txtStatus.setText(t.status);
                holder.txtStatus.setTextColor(Color.parseColor("#757575"));
                holder.imgStatus.setImageResource(R.drawable.ic_pending);
            }

            // The click lambda captures this row's Transaction; a rebind replaces it, so a
            // recycled view never opens a stale entry.
            holder.itemView.setOnClickListener(v -> showBottomSheet(t));
        }

        @Override
        public int getItemCount() {
            return transactions.size();
        }

        private void showBottomSheet(Transaction t) {
            BottomSheetDialog dialog = new BottomSheetDialog(context);
            // Inflated with no parent because the dialog supplies its own container through
            // setContentView.
            View sheetView = LayoutInflater.from(context).inflate(R.layout.bottomsheet_transaction, null);
            dialog.setContentView(sheetView);

            ((TextView) sheetView.findViewById(R.id.bsAmount)).setText("₹" + t.amount);
            ((TextView) sheetView.findViewById(R.id.bsDate)).setText(t.date);

            TextView bsStatus = sheetView.findViewById(R.id.bsStatus);
            LinearLayout headerLayout = sheetView.findViewById(R.id.headerLayout);
            if (t.isFailed) {
                bsStatus.setText("Payment Failed");
                headerLayout.setBackgroundColor(Color.RED);
                bsStatus.setTextColor(Color.WHITE);
            } else if (t.isProcessing) {
                bsStatus.setText("Payment Processing");
                headerLayout.setBackgroundColor(Color.parseColor("#2196F3"));
                bsStatus.setTextColor(Color.WHITE);
            } else if (t.isPending) {
                bsStatus.setText("Payment Pending");
                headerLayout.setBackgroundColor(Color.parseColor("#FFA000"));
                bsStatus.setTextColor(Color.WHITE);
            } else if (t.isSuccess) {
                bsStatus.setText("Payment Successful");
                headerLayout.setBackgroundColor(Color.parseColor("#388E3C"));
                bsStatus.setTextColor(Color.WHITE);
            } else {
                bsStatus.setText("Payment " + t.status);
                headerLayout.setBackgroundColor(Color.parseColor("#757575"));
                bsStatus.setTextColor(Color.WHITE);
            }

            TextView bsName = sheetView.findViewById(R.id.bsName);
            TextView bsBank = sheetView.findViewById(R.id.bsBank);
            // Any type other than UPI, including "unknown", gets the "Holder: " prefix, so an
            // entry with no account info shows "Holder: " followed by nothing.
            if ("upi".equalsIgnoreCase(t.accountType)) {
                bsName.setText(t.name);
                bsBank.setText(t.extraInfo);
            } else {
                bsName.setText(t.name);
                bsBank.setText("Holder: " + t.extraInfo);
            }

            TextView bsTxnId = sheetView.findViewById(R.id.bsTxnId);
            View btnCopyTxn = sheetView.findViewById(R.id.btnCopyTxn);
            // Checks for the "N/A" marker set in loadTransactions; only a real id shows the copy
            // button, which copies the bare id without the label.
            if (t.txnId != null && !t.txnId.equals("N/A")) {
                bsTxnId.setText("Transaction ID: " + t.txnId);
                btnCopyTxn.setVisibility(View.VISIBLE);
                btnCopyTxn.setOnClickListener(v -> {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("TxnId", t.txnId);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context, "Transaction ID copied", Toast.LENGTH_SHORT).show();
                });
            } else {
                bsTxnId.setText("Transaction ID not available");
                btnCopyTxn.setVisibility(View.GONE);
            }

            View btnPayAgain = sheetView.findViewById(R.id.btnPayAgain);
            // Pay again appears only for failed or successful requests. It closes the sheet and
            // starts W_WithdrawActivity with the account type, display name and amount as extras.
            if (t.isFailed || t.isSuccess) {
                btnPayAgain.setVisibility(View.VISIBLE);
                btnPayAgain.setOnClickListener(v -> {
                    dialog.dismiss();
                    Intent intent = new Intent(context, W_WithdrawActivity.class);
                    intent.putExtra("accountType", t.accountType);
                    intent.putExtra("accountName", t.name);
                    intent.putExtra("lastAmount", t.amount);
                    context.startActivity(intent);
                });
            } else {
                btnPayAgain.setVisibility(View.GONE);
            }

            sheetView.findViewById(R.id.btnShare).setOnClickListener(v -> {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // txnId is never null for entries built in loadTransactions, so a missing id is
                // shared as "N/A"; status is shared in its raw stored form rather than the display
                // label.
                String shareBody = "Transaction of ₹" + t.amount + " on " + t.date
                        + "\nStatus: " + t.status
                        + (t.txnId != null ? "\nTxn ID: " + t.txnId : "")
                        + "\nAccount: " + t.name;
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                context.startActivity(Intent.createChooser(shareIntent, "Share Receipt via"));
            });

            dialog.show();
        }

        /**
         * Looks up the row's child views once per inflated view, so binding only sets values.
         */
        static class TransactionViewHolder extends RecyclerView.ViewHolder {
            TextView txtTitle, txtName, txtAmount, txtDate, txtStatus, txtExtra;
            ImageView imgStatus;

            public TransactionViewHolder(@NonNull View itemView) {
                super(itemView);
                txtTitle = itemView.findViewById(R.id.txtTitle);
                txtName = itemView.findViewById(R.id.txtName);
                txtAmount = itemView.findViewById(R.id.txtAmount);
                txtDate = itemView.findViewById(R.id.txtDate);
                txtStatus = itemView.findViewById(R.id.txtStatus);
                txtExtra = itemView.findViewById(R.id.txtExtra);
                imgStatus = itemView.findViewById(R.id.imgStatus);
            }
        }
    }
}
