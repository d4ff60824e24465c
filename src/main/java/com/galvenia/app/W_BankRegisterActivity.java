/*
 * Lets a signed-in user keep a list of payout accounts, either bank accounts or UPI IDs, stored as
 * documents under users/{uid}/bankAccounts in Firestore. A ViewSwitcher shows either the list
 * (child 0) or the entry form (child 1). A snapshot listener rebuilds a shared list for whichever
 * type the main toggle selects, and the inner adapter draws it. Tapping a row fills the form and
 * records the document id in editingId. Saving either replaces that document or, in add mode,
 * first counts the stored documents of the chosen type and refuses a third; onCreate must set up
 * views and the adapter before the listener starts, because its callback writes to both.
 */
package com.galvenia.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class W_BankRegisterActivity extends BaseActivity {

    private TextInputEditText etAccountHolder, etAccountNumber, etIfsc;
    private TextInputEditText etAccountHolderUpi, etUpiId;
    private AutoCompleteTextView spinnerBankName;
    private MaterialButton btnSaveBank, btnAddBank;
    private ViewSwitcher viewSwitcher;
    private RecyclerView rvBankAccounts;
    private RadioGroup rgAccountType, rgAccountTypeMain;
    private View layoutBank, layoutUpi, emptyStateView;
    private FirebaseFirestore db;
    /**
     * Firebase uid of the current user; when it is null, setupFirebase closes the activity and
     * leaves bankRef unset.
     */
    private String workerId;
    private CollectionReference bankRef;
    private ListenerRegistration bankListener;
    private BankAdapter bankAdapter;
    /**
     * Same list instance the adapter reads; the snapshot callback clears and refills it in place,
     * so reassigning it would leave the adapter showing the old list.
     */
    private ArrayList<Map<String, String>> bankList = new ArrayList<>();
    /**
     * Null means the form adds a new document; otherwise it holds the Firestore document id being
     * edited, and saveBankDetails branches on it.
     */
    private String editingId = null;
    /**
     * Index 0 is a placeholder; the validators reject it as a bank name and clearForm puts it
     * back.
     */
    private final String[] topBanks = {
            "Select Bank", "State Bank of India (SBI)", "HDFC Bank", "ICICI Bank",
            "Axis Bank", "Punjab National Bank (PNB)", "Bank of Baroda",
            "Canara Bank", "Kotak Mahindra Bank", "Union Bank of India", "IndusInd Bank"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_register);

        // Initialize views first
        initializeViews();

        // Setup dropdown
        setupBankDropdown();

        // Setup RecyclerView
        setupRecyclerView();

        // Firebase setup
        setupFirebase();

        // Setup event listeners
        setupEventListeners();

        // Load data
        loadAllBanks();
    }

    private void initializeViews() {
        etAccountHolder = findViewById(R.id.etAccountHolder);
        etAccountNumber = findViewById(R.id.etAccountNumber);
        etIfsc = findViewById(R.id.etIfsc);
        etAccountHolderUpi = findViewById(R.id.etAccountHolderUpi);
        etUpiId = findViewById(R.id.etUpiId);
        spinnerBankName = findViewById(R.id.spinnerBankName);
        btnSaveBank = findViewById(R.id.btnSaveBank);
        btnAddBank = findViewById(R.id.btnAddBank);
        viewSwitcher = findViewById(R.id.viewSwitcher);
        rvBankAccounts = findViewById(R.id.rvBankAccounts);
        rgAccountType = findViewById(R.id.rgAccountType);
        rgAccountTypeMain = findViewById(R.id.rgAccountTypeMain);
        layoutBank = findViewById(R.id.layoutBankDetails);
        layoutUpi = findViewById(R.id.layoutUpiDetails);
        emptyStateView = findViewById(R.id.emptyStateView);

        // Set default selection
        rgAccountTypeMain.check(R.id.rbUpiMain);
        rgAccountType.check(R.id.rbUpi);
        // Visibility is set by hand because the check calls above run before setupEventListeners
        // attaches the toggle listeners, so they trigger no layout swap and no load.
        layoutBank.setVisibility(View.GONE);
        layoutUpi.setVisibility(View.VISIBLE);
    }

    private void setupBankDropdown() {
        // Plain list rows built from topBanks; the dropdown's text is read back as the bank name
        // on save.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_list_item_1,
                topBanks
        );
        spinnerBankName.setAdapter(adapter);
    }

    private void setupRecyclerView() {
        rvBankAccounts.setLayoutManager(new LinearLayoutManager(this));
        // Hands the adapter the shared bankList and uses openEditMode as the row tap handler.
        bankAdapter = new BankAdapter(bankList, this::openEditMode);
        rvBankAccounts.setAdapter(bankAdapter);
    }

    private void setupFirebase() {
        // Null when no user is signed in.
        workerId = FirebaseAuth.getInstance().getUid();
        if (workerId == null) {
            Toast.makeText(this, "User not authenticated", Toast.LENGTH_SHORT).show();
            // finish() does not stop onCreate: the remaining setup still runs, and loadAllBanks
            // then returns early because bankRef stays unset.
            finish();
            return;
        }
        db = FirebaseFirestore.getInstance();
        // Every read and write in this activity goes through this per-user subcollection.
        bankRef = db.collection("users").document(workerId).collection("bankAccounts");
    }

    private void setupEventListeners() {
        // Back button
        findViewById(R.id.topAppBar).setOnClickListener(v -> onBackPressed());

        // Save button
        btnSaveBank.setOnClickListener(v -> saveBankDetails());

        // Add new account button
        btnAddBank.setOnClickListener(v -> {
            // Add mode: clearing editingId before switchToFormView makes it wipe the form and
            // makes the next save create a new document.
            editingId = null;
            switchToFormView();
        });

        // Account Type toggle
        rgAccountType.setOnCheckedChangeListener((group, checkedId) -> {
            // Only swaps which field group is visible; text typed in the hidden group stays until
            // clearForm runs.
            if (checkedId == R.id.rbBank) {
                layoutBank.setVisibility(View.VISIBLE);
                layoutUpi.setVisibility(View.GONE);
            } else {
                layoutBank.setVisibility(View.GONE);
                layoutUpi.setVisibility(View.VISIBLE);
            }
        });

        // Main account type toggle
        rgAccountTypeMain.setOnCheckedChangeListener((group, checkedId) -> {
            // Re-registers the snapshot listener so the list is rebuilt for the newly selected
            // type.
            loadAllBanks();
        });
    }

    private void switchToFormView() {
        // Set account type based on main toggle
        if (rgAccountTypeMain.getCheckedRadioButtonId() == R.id.rbBankMain) {
            rgAccountType.check(R.id.rbBank);
            layoutBank.setVisibility(View.VISIBLE);
            layoutUpi.setVisibility(View.GONE);
        } else {
            rgAccountType.check(R.id.rbUpi);
            layoutBank.setVisibility(View.GONE);
            layoutUpi.setVisibility(View.VISIBLE);
        }

        // Clear form only when adding new (not editing)
        if (editingId == null) {
            clearForm();
        }

        // Child 1 is the form; child 0 is the list.
        viewSwitcher.setDisplayedChild(1);
    }

    private void loadAllBanks() {
        // No collection when the user is not signed in
        if (bankRef == null) return;

        // The listener fires once with the current documents and again after every change under
        // bankAccounts. Each call rebuilds the list from scratch, using whichever main toggle is
        // checked when the callback runs. The previous listener is removed first, so one is left.
        if (bankListener != null) bankListener.remove();
        bankListener = bankRef.addSnapshotListener((snapshot, error) -> {
            if (error != null) {
                Toast.makeText(W_BankRegisterActivity.this, "Error loading data", Toast.LENGTH_SHORT).show();
                return;
            }

            bankList.clear();
            boolean hasAccounts = false;

            // A null or empty snapshot leaves the list empty and shows the empty state.
            if (snapshot != null && !snapshot.isEmpty()) {
                String accountType = rgAccountTypeMain.getCheckedRadioButtonId() == R.id.rbBankMain
                        ? "bank" : "upi";

                for (DocumentSnapshot doc : snapshot) {
                    // Documents whose type is missing or matches neither value are never shown,
                    // since equals with a null argument returns false.
                    if (accountType.equals(doc.getString("type"))) {
                        Map<String, String> data = new HashMap<>();
                        // The document id is kept under "id" so openEditMode can later target the
                        // same document with set().
                        data.put("id", doc.getId());
                        data.put("type", doc.getString("type"));
                        data.put("bankName", doc.getString("bankName"));
                        data.put("accountNumber", doc.getString("accountNumber"));
                        data.put("accountHolder", doc.getString("accountHolder"));
                        data.put("ifscCode", doc.getString("ifscCode"));
                        data.put("upiId", doc.getString("upiId"));
                        bankList.add(data);
                        hasAccounts = true;
                    }
                }
            }

            bankAdapter.notifyDataSetChanged();
            updateViewSwitcher(hasAccounts);
        });
    }

    private void updateViewSwitcher(boolean hasAccounts) {
        // This runs on every snapshot, so any change to the collection, including a save from this
        // screen, returns the user to the list, even from an open form.
        viewSwitcher.setDisplayedChild(0);

        if (hasAccounts) {
            emptyStateView.setVisibility(View.GONE);
            rvBankAccounts.setVisibility(View.VISIBLE);
        } else {
            emptyStateView.setVisibility(View.VISIBLE);
            rvBankAccounts.setVisibility(View.GONE);
        }
    }

    private void saveBankDetails() {
        // The type comes from the form's own toggle, not the list's main toggle, so the user can
        // switch type inside the form before saving.
        String type = (rgAccountType.getCheckedRadioButtonId() == R.id.rbBank)
                ? "bank" : "upi";

        // Edits skip the limit count; the existing document is overwritten in place.
        if (editingId != null) {
            // Update existing
            if ("bank".equals(type)) updateBankAccount(editingId);
            else updateUpiAccount(editingId);
            return;
        }

        // Check limit for new accounts
        bankRef.whereEqualTo("type", type).get()
                .addOnSuccessListener(snapshot -> {
                    // The count covers only documents of the chosen type: with two UPI documents
                    // stored, a third UPI is refused while a bank account can still be added.
                    // Field validation runs only after this query returns, inside saveBankAccount
                    // or saveUpiAccount.
                    if (snapshot.size() >= 2) {
                        Toast.makeText(this, "Maximum 2 " + type + " accounts allowed", Toast.LENGTH_LONG).show();
                    } else {
                        if ("bank".equals(type)) saveBankAccount();
                        else saveUpiAccount();
                    }
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(this, "Error checking account limit", Toast.LENGTH_SHORT).show();
                });
    }

    private void saveBankAccount() {
        String accountHolder = etAccountHolder.getText().toString().trim();
        String accountNumber = etAccountNumber.getText().toString().trim();
        String ifsc = etIfsc.getText().toString().trim();
        // The bank name is not trimmed. An empty name or the "Select Bank" placeholder counts as
        // no bank chosen.
        String bankName = spinnerBankName.getText().toString();

        if (TextUtils.isEmpty(accountHolder) || TextUtils.isEmpty(accountNumber)
                || TextUtils.isEmpty(ifsc) || TextUtils.isEmpty(bankName) || "Select Bank".equals(bankName)) {
            Toast.makeText(this, "Please fill all bank details", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("type", "bank");
        data.put("accountHolder", accountHolder);
        data.put("accountNumber", accountNumber);
        // IFSC is stored upper-cased and the UPI id lower-cased, so the letter case typed in the
        // form does not reach Firestore.
        data.put("ifscCode", ifsc.toUpperCase());
        data.put("bankName", bankName);
        // Epoch milliseconds from the device clock, not a server timestamp.
        data.put("timestamp", System.currentTimeMillis());

        bankRef.add(data)
                .addOnSuccessListener(doc -> {
                    Toast.makeText(W_BankRegisterActivity.this, "Bank account saved successfully!", Toast.LENGTH_SHORT).show();
                    // Clears the form and shows the list; the snapshot listener also reports the
                    // new document and switches to the list on its own.
                    clearForm();
                    viewSwitcher.setDisplayedChild(0);
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(W_BankRegisterActivity.this, "Failed to save bank account", Toast.LENGTH_SHORT).show();
                });
    }

    private void saveUpiAccount() {
        String accountHolder = etAccountHolderUpi.getText().toString().trim();
        String upiId = etUpiId.getText().toString().trim();

        if (TextUtils.isEmpty(accountHolder) || TextUtils.isEmpty(upiId)) {
            Toast.makeText(this, "Please fill all UPI details", Toast.LENGTH_SHORT).show();
            return;
        }

        // This is the only format check: any text containing "@", such as "a@b", passes.
        if (!upiId.contains("@")) {
            Toast.makeText(this, "Please enter a valid UPI ID", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("type", "upi");
        data.put("accountHolder", accountHolder);
        // Lower-cased so the same id typed with different case is stored identically.
        data.put("upiId", upiId.toLowerCase());
        data.put("timestamp", System.currentTimeMillis());

        bankRef.add(data)
                .addOnSuccessListener(doc -> {
                    Toast.makeText(W_BankRegisterActivity.this, "UPI account saved successfully!", Toast.LENGTH_SHORT).show();
                    clearForm();
                    viewSwitcher.setDisplayedChild(0);
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(W_BankRegisterActivity.this, "Failed to save UPI account", Toast.LENGTH_SHORT).show();
                });
    }

    private void updateBankAccount(String docId) {
        String accountHolder = etAccountHolder.getText().toString().trim();
        String accountNumber = etAccountNumber.getText().toString().trim();
        String ifsc = etIfsc.getText().toString().trim();
        String bankName = spinnerBankName.getText().toString();

        if (TextUtils.isEmpty(accountHolder) || TextUtils.isEmpty(accountNumber)
                || TextUtils.isEmpty(ifsc) || TextUtils.isEmpty(bankName) || "Select Bank".equals(bankName)) {
            Toast.makeText(this, "Please fill all bank details", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("type", "bank");
        data.put("accountHolder", accountHolder);
        data.put("accountNumber", accountNumber);
        data.put("ifscCode", ifsc.toUpperCase());
        data.put("bankName", bankName);
        data.put("timestamp", System.currentTimeMillis());

        // set() replaces the whole document rather than merging, so the stored type becomes
        // whatever the form toggle shows, any field not in this map is removed, and timestamp
        // becomes the edit time.
        bankRef.document(docId).set(data)
                .addOnSuccessListener(v -> {
                    Toast.makeText(W_BankRegisterActivity.this, "Bank account updated!", Toast.LENGTH_SHORT).show();
                    // editingId is cleared only on success, so after a failed write the form stays
                    // in edit mode and the next save retries the same document.
                    editingId = null;
                    clearForm();
                    viewSwitcher.setDisplayedChild(0);
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(W_BankRegisterActivity.this, "Failed to update bank account", Toast.LENGTH_SHORT).show();
                });
    }

    private void updateUpiAccount(String docId) {
        String accountHolder = etAccountHolderUpi.getText().toString().trim();
        String upiId = etUpiId.getText().toString().trim();

        if (TextUtils.isEmpty(accountHolder) || TextUtils.isEmpty(upiId)) {
            Toast.makeText(this, "Please fill all UPI details", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!upiId.contains("@")) {
            Toast.makeText(this, "Please enter a valid UPI ID", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("type", "upi");
        data.put("accountHolder", accountHolder);
        data.put("upiId", upiId.toLowerCase());
        data.put("timestamp", System.currentTimeMillis());

        // Replaces the whole document as in updateBankAccount, dropping any bank fields it held.
        bankRef.document(docId).set(data)
                .addOnSuccessListener(v -> {
                    Toast.makeText(W_BankRegisterActivity.this, "UPI account updated!", Toast.LENGTH_SHORT).show();
                    editingId = null;
                    clearForm();
                    viewSwitcher.setDisplayedChild(0);
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(W_BankRegisterActivity.this, "Failed to update UPI account", Toast.LENGTH_SHORT).show();
                });
    }

    private void clearForm() {
        // Clears both field groups whatever the current type, so switching type after a clear
        // never brings back old values.
        etAccountHolder.setText("");
        etAccountNumber.setText("");
        etIfsc.setText("");
        etUpiId.setText("");
        etAccountHolderUpi.setText("");
        // The false argument sets the text without filtering, so no suggestion popup opens; the
        // field shows the placeholder that the validators reject.
        spinnerBankName.setText("Select Bank", false);
    }

    private void openEditMode(Map<String, String> data) {
        // Rows pass the maps built by the snapshot callback, so data carries id, type and the
        // field values; a field missing in Firestore arrives as null.
        if (data == null) return;

        editingId = data.get("id");
        String type = data.get("type");

        // Anything other than "bank" opens the UPI fields. The main toggle is left alone, so the
        // list keeps its filter when the form closes.
        if ("bank".equalsIgnoreCase(type)) {
            rgAccountType.check(R.id.rbBank);
            layoutBank.setVisibility(View.VISIBLE);
            layoutUpi.setVisibility(View.GONE);

            etAccountHolder.setText(data.get("accountHolder"));
            etAccountNumber.setText(data.get("accountNumber"));
            etIfsc.setText(data.get("ifscCode"));
            String bankName = data.get("bankName");
            // A document without bankName shows the placeholder, so saving it unchanged fails
            // validation until a bank is picked.
            spinnerBankName.setText(bankName == null ? "Select Bank" : bankName, false);
        } else {
            rgAccountType.check(R.id.rbUpi);
            layoutBank.setVisibility(View.GONE);
            layoutUpi.setVisibility(View.VISIBLE);

            etAccountHolderUpi.setText(data.get("accountHolder"));
            etUpiId.setText(data.get("upiId"));
        }

        // The fields stay filled; the editingId set above makes the next save overwrite this
        // document.
        viewSwitcher.setDisplayedChild(1);
    }

    /**
     * Returns null for null, keeps strings of up to four characters whole, and otherwise keeps the
     * last four: "1234567890" gives "XXXX7890". Rows use the adapter's own maskAccount instead.
     */
    private String maskAccount(String account) {
        if (account == null) return null;
        if (account.length() <= 4) return account;
        return "XXXX" + account.substring(account.length() - 4);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the registration stops snapshot callbacks from writing to the list and the
        // views after the activity is gone.
        if (bankListener != null) bankListener.remove();
    }

    @Override
    public void onBackPressed() {
        // From the form, back returns to the list and leaves edit mode; the field text stays until
        // the next add clears it or an edit overwrites it. The top app bar click also lands here.
        if (viewSwitcher.getDisplayedChild() == 1) {
            editingId = null;
            viewSwitcher.setDisplayedChild(0);
        } else {
            super.onBackPressed();
        }
    }

    // ========================== RECYCLER VIEW ADAPTER ==========================

    interface OnItemClickListener {
        /**
         * Receives the row's map, the same instance held in bankList.
         */
        void onItemClick(Map<String, String> data);
    }

    /**
     * Reads the activity's bankList directly and keeps no copy, so the activity must call
     * notifyDataSetChanged after each rebuild.
     */
    class BankAdapter extends RecyclerView.Adapter<BankAdapter.BankViewHolder> {

        private final ArrayList<Map<String, String>> list;
        private final OnItemClickListener listener;

        BankAdapter(ArrayList<Map<String, String>> list, OnItemClickListener listener) {
            this.list = list;
            this.listener = listener;
        }

        @Override
        public BankViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_bank_account, parent, false);
            return new BankViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BankViewHolder h, int position) {
            Map<String, String> data = list.get(position);
            String type = data.get("type");

            // Any type other than "upi", including null, is drawn as a bank row.
            if ("upi".equalsIgnoreCase(type)) {
                h.tvBankNameCard.setText("UPI: " + data.get("upiId"));
                h.tvAccountType.setText("UPI Account");
                h.tvAccountHolder.setText("Holder: " + data.get("accountHolder"));
                h.imgBankLogo.setImageResource(R.drawable.bhim);
            } else {
                h.tvBankNameCard.setText(data.get("bankName"));
                // Inside this class the call resolves to the adapter's own maskAccount, not the
                // activity's method of the same name.
                h.tvAccountType.setText("Savings Account - " + maskAccount(data.get("accountNumber")));
                h.tvAccountHolder.setText("Holder: " + data.get("accountHolder") + " | IFSC: " + data.get("ifscCode"));
                h.imgBankLogo.setImageResource(R.drawable.bank_icon);
            }

            // The badge marks whichever row comes first in the snapshot's order; no stored field
            // marks an account as primary.
            h.tvPrimaryBadge.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            // The lambda captures this position's map; rebinding a recycled holder replaces the
            // click listener.
            h.itemView.setOnClickListener(v -> {
                if (listener != null) listener.onItemClick(data);
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Null or shorter than four characters gives "****"; otherwise the last four follow it, so
         * "1234567890" gives "****7890" and "1234" gives "****1234".
         */
        private String maskAccount(String account) {
            if (account == null || account.length() < 4) return "****";
            return "****" + account.substring(account.length() - 4);
        }

        class BankViewHolder extends RecyclerView.ViewHolder {
            TextView tvBankNameCard, tvAccountType, tvAccountHolder, tvPrimaryBadge;
            ImageView imgBankLogo;

            BankViewHolder(View v) {
                super(v);
                // Looked up once per holder, so binding does not search the row layout again.
                tvBankNameCard = v.findViewById(R.id.tvBankNameCard);
                tvAccountType = v.findViewById(R.id.tvAccountType);
                tvAccountHolder = v.findViewById(R.id.tvAccountHolder);
                tvPrimaryBadge = v.findViewById(R.id.tvPrimaryBadge);
                imgBankLogo = v.findViewById(R.id.imgBankLogo);
            }
        }
    }
}
