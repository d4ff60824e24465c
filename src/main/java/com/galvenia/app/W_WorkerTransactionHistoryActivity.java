/*
 * Lets the signed-in user send money from their wallet to one worker passed in through the intent,
 * and shows the transfers between the two as a grouped, filterable list. onCreate checks the
 * worker's users document for the Worker role, loads the sender's PIN hash and salt, listens to
 * the sender's wallet and to payWithNumber records, and sums today's outgoing amounts; each of
 * these answers asynchronously into shared fields. A payment runs from the Pay button or a
 * quick-amount chip through checkIfPinExistsBeforePayment and canMakeTransfer, then a set-PIN
 * keypad dialog or an enter-PIN dialog, and finally sendPayment, which adds a pending
 * payWithNumber document and shows a receipt. History snapshots fill historyList, applyFilter
 * copies the matching items into filteredList, and TransactionAdapter turns those into rows under
 * day headers.
 */
package com.galvenia.app;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.chaos.view.PinView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class W_WorkerTransactionHistoryActivity extends BaseActivity {

    /**
     * Wrong PIN submissions allowed in the payment dialog before it refuses to check any more; the
     * count lives in attempts for the life of this activity.
     */
    private static final int MAX_ATTEMPTS = 5;

    private MaterialToolbar tvWorkerInfo;
    private TextView tvEmpty, tvBalance;
    private EditText etAmount;
    private Button btnPay;
    private RecyclerView recyclerTransactions;
    private LinearLayout layoutOfflineBanner;
    private TextView tvOfflineStatus;
    private ImageButton btnFilter;
    private ChipGroup chipGroupQuickAmounts;
    private Chip chip50, chip100, chip500, chip1000, chip2000;

    private FirebaseFirestore firestore;
    private FirebaseAuth auth;
    private TransactionAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * Latest wallet value from the user's document, kept current by listenBalance; it stays 0
     * until the first snapshot, so until then canMakeTransfer rejects every amount as
     * insufficient.
     */
    private long senderBalance = 0;
    /**
     * Every transfer between the current user and this worker, rebuilt on each history snapshot
     * and kept in ascending createdOn order; applyFilter reads from it and never changes it.
     */
    private final List<PayItem> historyList = new ArrayList<>();
    /**
     * Subset of historyList that passes the active filter; the adapter copies it into its own
     * display list, so changes here show only after updateList.
     */
    private final List<PayItem> filteredList = new ArrayList<>();
    private String currentUid, workerUid, workerName, workerPhone, workerRole;
    /**
     * Hex hash and hex salt read from the user's document; the payment dialog hashes the typed PIN
     * with savedSalt and compares the result with savedPinHash.
     */
    private String savedPinHash = null, savedSalt = null;
    /**
     * Wrong PIN count shared by every payment dialog opened in this activity; only a correct PIN
     * resets it to 0.
     */
    private int attempts = 0;
    private ListenerRegistration historyListener, balanceListener;
    /**
     * Last connectivity state applied to the UI; null means none yet, so the first
     * checkConnectivity call always updates the banner and Pay button.
     */
    private Boolean wasOnline = null;
    /**
     * Self-rescheduling check posted on the offline banner view every 5 seconds; onDestroy removes
     * it.
     */
    private Runnable connectivityCheck;

    // Security features
    private long lastTransferTime = 0;
    /**
     * Sum of today's outgoing amounts: set by calculateDailyTransferTotal from Firestore and
     * raised locally after each successful send, so canMakeTransfer can check DAILY_LIMIT without
     * a new query.
     */
    private long dailyTransferTotal = 0;
    private static final long MIN_TRANSFER_INTERVAL = 30000; // 30 seconds
    private static final long DAILY_LIMIT = 20000; // ₹20,000 per day

    // Worker verification
    private boolean isWorkerVerified = false;
    /**
     * Set true once the role lookup has answered, successfully or not; isWorkerVerified alone
     * cannot tell waiting from failure, so payment attempts use this to show a wait message
     * instead.
     */
    private boolean isWorkerVerificationComplete = false;

    // Filter related variables
    private String currentFilterType = "ALL";
    private long filterAmount = -1;
    private Calendar filterCalendar;
    /**
     * Year and month chosen in the filter dialog, with -1 meaning none; months use Calendar
     * numbering, 0 for January through 11.
     */
    private int selectedYear = -1;
    private int selectedMonth = -1;

    // Used for PIN salts and transaction IDs
    private final SecureRandom secureRandom = new SecureRandom();

    // Variables for PIN setup
    private StringBuilder enteredPin = new StringBuilder();
    /**
     * Digits typed in the second, confirming pass of the set-PIN keypad; enteredPin holds the
     * first pass.
     */
    private StringBuilder confirmPin = new StringBuilder();
    /**
     * isSettingPin marks that the set-PIN dialog drives the keypad, and isConfirmingPin switches
     * the keypad between its first and second pass.
     */
    private boolean isSettingPin = false;
    private boolean isConfirmingPin = false;

    /**
     * Returns right after finish() when no user is signed in or no workerUid extra was passed, so
     * none of the views, listeners or periodic checks are set up in those cases.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_transaction_history);

        firestore = FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();
        currentUid = auth.getCurrentUser() != null ? auth.getCurrentUser().getUid() : null;
        if (currentUid == null) {
            Toast.makeText(this, "Not logged in!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Get worker details from intent
        workerUid = getIntent().getStringExtra("workerUid");
        workerName = getIntent().getStringExtra("workerName");
        workerPhone = getIntent().getStringExtra("workerPhone");

        if (workerUid == null) {
            Toast.makeText(this, "Worker information missing!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // initializeViews must run first because every later step touches views, and
        // setupRecyclerView must precede loadHistory because each history snapshot calls
        // applyFilter, which uses the adapter.
        initializeViews();
        setupRecyclerView();
        setupToolbar();
        setupFilterAndChips();
        // These calls start Firestore requests whose answers can arrive in any order; the payment
        // path guards on isWorkerVerificationComplete and re-reads the PIN fields itself instead
        // of relying on this order.
        verifyWorkerBeforeProceeding();
        fetchUserPin();
        listenBalance();
        loadHistory();
        calculateDailyTransferTotal();

        // Pay starts the same checks a quick-amount chip does, reading the amount from etAmount.
        btnPay.setOnClickListener(v -> checkIfPinExistsBeforePayment());

        // Runs once now so the banner reflects the current state, then the runnable repeats the
        // check every 5000 ms by posting itself again on the banner view.
        checkConnectivity();
        connectivityCheck = new Runnable() {
            @Override
            public void run() {
                checkConnectivity();
                layoutOfflineBanner.postDelayed(this, 5000);
            }
        };
        layoutOfflineBanner.postDelayed(connectivityCheck, 5000);
    }

    /**
     * Reads the receiver's users document and allows transfers only when its role field is exactly
     * Worker; a missing document, another role or a failed read all disable the payment controls.
     */
    private void verifyWorkerBeforeProceeding() {
        Log.d("WORKER_VERIFY", "Starting worker verification for: " + workerUid);

        firestore.collection("users").document(workerUid)
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        workerRole = documentSnapshot.getString("role");
                        Log.d("WORKER_VERIFY", "Worker role found: " + workerRole);

                        // The comparison is case-sensitive, and a missing role field gives null,
                        // which fails this test and disables payment.
                        if ("Worker".equals(workerRole)) {
                            isWorkerVerified = true;
                            tvWorkerInfo.setTitle(workerName + " ✓");
                            tvWorkerInfo.setSubtitle("Verified Worker | " + workerPhone);
                            Log.d("WORKER_VERIFY", "Worker verified successfully");

                            enablePaymentUI();
                        } else {
                            isWorkerVerified = false;
                            Toast.makeText(this,
                                    "This user is not a verified worker. Transfers only allowed to workers.",
                                    Toast.LENGTH_LONG).show();
                            Log.w("WORKER_VERIFY", "User is not a worker. Role: " + workerRole);

                            disablePaymentUI();
                        }
                    } else {
                        isWorkerVerified = false;
                        Toast.makeText(this, "Worker account not found!", Toast.LENGTH_LONG).show();
                        Log.e("WORKER_VERIFY", "Worker account not found: " + workerUid);

                        disablePaymentUI();
                    }
                    // Set after the branch above has stored isWorkerVerified, so any check that
                    // sees the lookup complete also sees its final role decision.
                    isWorkerVerificationComplete = true;
                })
                .addOnFailureListener(e -> {
                    isWorkerVerified = false;
                    isWorkerVerificationComplete = true;
                    Toast.makeText(this, "Failed to verify worker account!", Toast.LENGTH_LONG).show();
                    Log.e("WORKER_VERIFY", "Failed to verify worker: " + e.getMessage());

                    disablePaymentUI();
                });
    }

    /**
     * Restores the Pay button, amount field and chips after a passing role check;
     * checkConnectivity may disable Pay again later when the device goes offline.
     */
    private void enablePaymentUI() {
        btnPay.setEnabled(true);
        btnPay.setText("Pay");
        btnPay.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        etAmount.setEnabled(true);
        etAmount.setHint("Enter amount to transfer");

        // Enable quick amount chips
        chip50.setEnabled(true);
        chip100.setEnabled(true);
        chip500.setEnabled(true);
        chip1000.setEnabled(true);
        chip2000.setEnabled(true);
    }

    /**
     * Locks the amount field, chips and Pay button and relabels the button; used for every failed
     * role check.
     */
    private void disablePaymentUI() {
        btnPay.setEnabled(false);
        btnPay.setText("Transfer Not Allowed");
        btnPay.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
        etAmount.setEnabled(false);
        etAmount.setHint("Worker verification failed");

        // Disable quick amount chips
        chip50.setEnabled(false);
        chip100.setEnabled(false);
        chip500.setEnabled(false);
        chip1000.setEnabled(false);
        chip2000.setEnabled(false);
    }

    /**
     * Counts today's outgoing total by querying payWithNumber for the sender's records with
     * createdOn at or after local midnight; records of every status count because the query does
     * not filter on it. For example, records of 5000 and 3000 today give 8000.
     */
    private void calculateDailyTransferTotal() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        firestore.collection("payWithNumber")
                .whereEqualTo("senderId", currentUid)
                .whereGreaterThanOrEqualTo("createdOn", cal.getTimeInMillis())
                .get()
                .addOnSuccessListener(querySnapshot -> {
                    // Reset before summing so the total reflects only this query's documents; a
                    // record without an amount adds nothing.
                    dailyTransferTotal = 0;
                    for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                        Long amount = doc.getLong("amount");
                        if (amount != null) {
                            dailyTransferTotal += amount;
                        }
                    }
                    Log.d("SECURITY", "Daily transfer total: " + dailyTransferTotal);
                })
                .addOnFailureListener(e -> Log.e("SECURITY", "Failed to calculate daily transfer total", e));
    }

    /**
     * Applies the transfer rules in order and reports only the first failure, as a toast or as an
     * error on the amount field; returns true only when all pass. Verification comes first, then
     * the 30 s gap, the daily limit, the 1 to 10000 range, the self-transfer test and the balance.
     */
    private boolean canMakeTransfer(long amount) {
        if (!isWorkerVerificationComplete) {
            Toast.makeText(this, "Please wait, verifying worker...", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!isWorkerVerified) {
            Toast.makeText(this,
                    "Receiver is not a verified worker. Transfers not allowed.",
                    Toast.LENGTH_LONG).show();
            return false;
        }

        long currentTime = System.currentTimeMillis();
        // lastTransferTime starts at 0, so the first transfer always passes this test; after a
        // send at time t, a request at t + 20000 ms is refused and one at t + 30000 ms is allowed.
        if (currentTime - lastTransferTime < MIN_TRANSFER_INTERVAL) {
            Toast.makeText(this,
                    "Please wait 30 seconds between transfers",
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        // Tests the total after adding this amount: with 15000 already sent today, 6000 is refused
        // because 21000 exceeds 20000 and the toast shows 5000 remaining, while 5000 would pass.
        if (dailyTransferTotal + amount > DAILY_LIMIT) {
            Toast.makeText(this,
                    "Daily transfer limit reached! Remaining: ₹" + (DAILY_LIMIT - dailyTransferTotal),
                    Toast.LENGTH_LONG).show();
            return false;
        }

        if (amount < 1) {
            etAmount.setError("Minimum transfer amount is ₹1");
            return false;
        }

        // Per-transfer cap, separate from the daily limit: two transfers of 10000 each reach the
        // daily 20000 exactly and are both allowed, 30 s apart.
        if (amount > 10000) {
            etAmount.setError("Maximum transfer amount is ₹10,000");
            return false;
        }

        // Refuses a transfer whose receiver is the signed-in user, which the role check alone does
        // not exclude.
        if (currentUid.equals(workerUid)) {
            Toast.makeText(this, "You cannot transfer money to yourself!", Toast.LENGTH_LONG).show();
            return false;
        }

        // Compares with the last balance delivered by listenBalance.
        if (amount > senderBalance) {
            etAmount.setError("Insufficient balance");
            return false;
        }

        return true;
    }

    /**
     * Looks up the screen's views, attaches the amount watcher, and seeds the filter year and
     * month with today's values.
     */
    private void initializeViews() {
        tvWorkerInfo = findViewById(R.id.tvWorkerInfo);
        tvEmpty = findViewById(R.id.tvEmpty);
        tvBalance = findViewById(R.id.tvBalance);
        etAmount = findViewById(R.id.etAmount);

        // Validates the amount as it is typed: values above 10000 are replaced by 10000, values
        // below 1 get an error, and text that will not parse as a long gets an error.
        etAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is skipped, so clearing the field after a payment leaves no error.
                if (!s.toString().isEmpty()) {
                    try {
                        long amount = Long.parseLong(s.toString());
                        // Typing 12000 rewrites the field to 10000 and moves the cursor to its
                        // end; the nested watcher call for 10000 finds it in range.
                        if (amount > 10000) {
                            etAmount.setText("10000");
                            etAmount.setSelection(etAmount.getText().length());
                            // Set after setText, whose nested watcher call clears the error.
                            etAmount.setError("Maximum transfer amount is ₹10000");
                        } else if (amount < 1) {
                            etAmount.setError("Minimum transfer amount is ₹1");
                        } else {
                            etAmount.setError(null);
                        }
                    } catch (NumberFormatException e) {
                        // Reached for any text Long.parseLong rejects, such as a number beyond the
                        // range of long.
                        etAmount.setError("Enter valid amount");
                    }
                }
            }
        });

        btnPay = findViewById(R.id.btnPay);
        recyclerTransactions = findViewById(R.id.recyclerTransactions);
        layoutOfflineBanner = findViewById(R.id.layoutOfflineBanner);
        tvOfflineStatus = findViewById(R.id.tvOfflineStatus);
        btnFilter = findViewById(R.id.btnFilter);

        chipGroupQuickAmounts = findViewById(R.id.chipGroupQuickAmounts);
        chip50 = findViewById(R.id.chip50);
        chip100 = findViewById(R.id.chip100);
        chip500 = findViewById(R.id.chip500);
        chip1000 = findViewById(R.id.chip1000);
        chip2000 = findViewById(R.id.chip2000);

        // Start the filter selection at the current year and month; the ALL filter used at startup
        // ignores them.
        filterCalendar = Calendar.getInstance();
        selectedYear = filterCalendar.get(Calendar.YEAR);
        selectedMonth = filterCalendar.get(Calendar.MONTH);
    }

    /**
     * Uses a top-down list; the adapter is created around the still-empty filteredList and
     * receives data through updateList once history arrives.
     */
    private void setupRecyclerView() {
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(false);
        recyclerTransactions.setLayoutManager(layoutManager);

        adapter = new TransactionAdapter(filteredList, currentUid);
        recyclerTransactions.setAdapter(adapter);
    }

    /**
     * Shows the intent's name and phone until a passing role check replaces them with the verified
     * title and subtitle.
     */
    private void setupToolbar() {
        tvWorkerInfo.setTitle(workerName != null ? workerName : "Worker");
        tvWorkerInfo.setSubtitle(workerPhone != null ? workerPhone : "");
        tvWorkerInfo.setNavigationOnClickListener(v -> onBackPressed());
    }

    /**
     * Each chip fills in its amount and starts the payment at once, so a chip tap goes straight to
     * the PIN step when all checks pass.
     */
    private void setupFilterAndChips() {
        btnFilter.setOnClickListener(v -> showFilterDialog());

        chip50.setOnClickListener(v -> setAmountAndPay(50));
        chip100.setOnClickListener(v -> setAmountAndPay(100));
        chip500.setOnClickListener(v -> setAmountAndPay(500));
        chip1000.setOnClickListener(v -> setAmountAndPay(1000));
        chip2000.setOnClickListener(v -> setAmountAndPay(2000));
    }

    /**
     * Puts the amount into etAmount before starting the checks because
     * checkIfPinExistsBeforePayment reads the amount from that field, not from this parameter.
     */
    private void setAmountAndPay(long amount) {
        etAmount.setText(String.valueOf(amount));
        etAmount.setSelection(etAmount.getText().length());
        chipGroupQuickAmounts.clearCheck();
        hideKeyboard();
        checkIfPinExistsBeforePayment();
    }

    /**
     * Closes the soft keyboard tied to the amount field's window; does nothing when the service or
     * field is missing.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && etAmount != null) {
            imm.hideSoftInputFromWindow(etAmount.getWindowToken(), 0);
        }
    }

    /**
     * Builds the filter dialog with four tabs whose contents go into rightContainer; tab buttons
     * only record a selection in the fields, and nothing is filtered until Apply or Clear All is
     * pressed.
     */
    private void showFilterDialog() {
        Dialog filterDialog = new Dialog(this);
        filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        filterDialog.setContentView(R.layout.dialog_filter_transactions);
        filterDialog.setCancelable(true);

        Window window = filterDialog.getWindow();
        if (window != null) {
            // Dialog width is 85% of the screen, e.g. 918 px on a display 1080 px wide.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView tabMonths = filterDialog.findViewById(R.id.tabMonths);
        TextView tabYearly = filterDialog.findViewById(R.id.tabYearly);
        TextView tabWeekly = filterDialog.findViewById(R.id.tabWeekly);
        TextView tabToday = filterDialog.findViewById(R.id.tabToday);
        LinearLayout rightContainer = filterDialog.findViewById(R.id.rightContainer);
        Button btnClearAll = filterDialog.findViewById(R.id.btnClearAll);
        Button btnApply = filterDialog.findViewById(R.id.btnApply);
        ImageButton btnClose = filterDialog.findViewById(R.id.btnClose);

        // Opening the dialog shows the months tab, which resets selectedYear and selectedMonth to
        // the current year and month, so Apply without any tap filters to the current month.
        setupMonthsTab(rightContainer);
        setTabSelected(tabMonths, new TextView[]{tabYearly, tabWeekly, tabToday});

        tabMonths.setOnClickListener(v -> {
            setupMonthsTab(rightContainer);
            setTabSelected(tabMonths, new TextView[]{tabYearly, tabWeekly, tabToday});
        });

        tabYearly.setOnClickListener(v -> {
            setupYearlyTab(rightContainer);
            setTabSelected(tabYearly, new TextView[]{tabMonths, tabWeekly, tabToday});
        });

        tabWeekly.setOnClickListener(v -> {
            setupWeeklyTab(rightContainer);
            setTabSelected(tabWeekly, new TextView[]{tabMonths, tabYearly, tabToday});
        });

        tabToday.setOnClickListener(v -> {
            setupTodayTab(rightContainer);
            setTabSelected(tabToday, new TextView[]{tabMonths, tabYearly, tabWeekly});
        });

        // Clear All stores the ALL type with no year, month or amount, which shows every transfer
        // again.
        btnClearAll.setOnClickListener(v -> {
            applyFilter("ALL", -1, -1, -1);
            filterDialog.dismiss();
        });

        // Apply turns the fields set by the tab buttons into a filter through applyCurrentFilter.
        btnApply.setOnClickListener(v -> {
            applyCurrentFilter();
            filterDialog.dismiss();
        });

        btnClose.setOnClickListener(v -> filterDialog.dismiss());

        filterDialog.show();
    }

    /**
     * Pressing This Week clears the year and month so applyCurrentFilter falls through to its last
     * branch, where the stored WEEK type is used.
     */
    private void setupWeeklyTab(LinearLayout container) {
        container.removeAllViews();
        Button btnWeek = createFilterButton("This Week", false);
        btnWeek.setOnClickListener(v -> {
            selectedYear = -1;
            selectedMonth = -1;
            currentFilterType = "WEEK";
        });
        container.addView(btnWeek);
    }

    /**
     * Pressing Today clears the year and month and stores TODAY, which applyCurrentFilter's last
     * branch then uses.
     */
    private void setupTodayTab(LinearLayout container) {
        container.removeAllViews();
        Button btnToday = createFilterButton("Today", false);
        btnToday.setOnClickListener(v -> {
            selectedYear = -1;
            selectedMonth = -1;
            currentFilterType = "TODAY";
        });
        container.addView(btnToday);
    }

    /**
     * Creates a tab-content button, full width when fillParent is true, with margins and padding
     * given in pixels.
     */
    private Button createFilterButton(String text, boolean fillParent) {
        Button button = new Button(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                fillParent ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 8, 8, 8);
        button.setLayoutParams(params);
        button.setText(text);
        button.setPadding(16, 12, 16, 12);
        button.setBackgroundResource(R.drawable.filter_button_bg);
        button.setTextColor(getResources().getColorStateList(R.color.filter_button_text_color));
        return button;
    }

    /**
     * Chooses the filter from the stored selection: year and month give SPECIFIC_MONTH, a year
     * alone gives YEAR, and with neither the stored type decides between WEEK and TODAY.
     */
    private void applyCurrentFilter() {
        if (selectedYear != -1 && selectedMonth != -1) {
            applyFilter("SPECIFIC_MONTH", selectedYear, selectedMonth, -1);
        } else if (selectedYear != -1 && selectedMonth == -1) {
            applyFilter("YEAR", selectedYear, -1, -1);
        } else {
            // Any stored type other than WEEK, including ALL, becomes TODAY here.
            applyFilter(currentFilterType.equals("WEEK") ? "WEEK" : "TODAY", -1, -1, -1);
        }
    }

    /**
     * Highlights one tab with the selected background and white text, and resets the other three
     * to a transparent background and black text.
     */
    private void setTabSelected(TextView selectedTab, TextView[] otherTabs) {
        selectedTab.setBackgroundResource(R.drawable.tab_selected_bg);
        selectedTab.setTextColor(getColor(android.R.color.white));

        for (TextView tab : otherTabs) {
            tab.setBackgroundResource(android.R.color.transparent);
            tab.setTextColor(getColor(android.R.color.black));
        }
    }

    /**
     * Builds a row of year buttons with the month list below it; the year row is always the
     * container's first child, which setupMonthButtons relies on when it swaps the month list.
     */
    private void setupMonthsTab(LinearLayout container) {
        container.removeAllViews();
        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);
        int currentMonth = cal.get(Calendar.MONTH);

        LinearLayout yearScroll = new LinearLayout(this);
        yearScroll.setOrientation(LinearLayout.HORIZONTAL);
        yearScroll.setPadding(0, 0, 0, 16);

        // Offers the current year and the four years before it.
        for (int i = 0; i < 5; i++) {
            final int year = currentYear - i;
            Button btnYear = createFilterButton(String.valueOf(year), false);
            // Tapping a year clears the selection on the other year buttons, stores the year and
            // rebuilds the month list for it; for a past year selectedMonth keeps its previous
            // value until a month is tapped.
            btnYear.setOnClickListener(v -> {
                for (int j = 0; j < yearScroll.getChildCount(); j++) {
                    View child = yearScroll.getChildAt(j);
                    if (child instanceof Button) {
                        child.setSelected(false);
                    }
                }
                btnYear.setSelected(true);
                selectedYear = year;
                setupMonthButtons(container, year, currentYear, currentMonth);
            });
            yearScroll.addView(btnYear);
            // The first button, the current year, starts selected, and that is the year passed to
            // setupMonthButtons below.
            if (i == 0) {
                btnYear.setSelected(true);
                selectedYear = year;
            }
        }

        container.addView(yearScroll);
        setupMonthButtons(container, selectedYear, currentYear, currentMonth);
    }

    /**
     * Replaces the month list for the given year; for the current year, later months are disabled
     * and this month starts selected.
     */
    private void setupMonthButtons(LinearLayout container, int year, int currentYear, int currentMonth) {
        // Index 0 is the year row, so index 1 is the month list built for a previously chosen
        // year.
        if (container.getChildCount() > 1) {
            container.removeViewAt(1);
        }

        ScrollView scrollView = new ScrollView(this);
        LinearLayout monthsContainer = new LinearLayout(this);
        monthsContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(monthsContainer);

        String[] monthNames = {"January", "February", "March", "April", "May", "June",
                "July", "August", "September", "October", "November", "December"};

        for (int i = 0; i < 12; i++) {
            final int month = i;
            Button btnMonth = createFilterButton(monthNames[month], true);
            // A month tap stores its year too, so the year and month always describe the same
            // list.
            btnMonth.setOnClickListener(v -> {
                for (int j = 0; j < monthsContainer.getChildCount(); j++) {
                    View child = monthsContainer.getChildAt(j);
                    if (child instanceof Button) {
                        child.setSelected(false);
                    }
                }
                btnMonth.setSelected(true);
                selectedMonth = month;
                selectedYear = year;
            });

            // month and currentMonth share the 0-based Calendar numbering, so in the current year
            // only months up to the present one can be picked.
            if (year == currentYear && month > currentMonth) {
                btnMonth.setEnabled(false);
                btnMonth.setAlpha(0.5f);
            } else {
                if (year == currentYear && month == currentMonth) {
                    btnMonth.setSelected(true);
                    selectedMonth = month;
                }
            }
            monthsContainer.addView(btnMonth);
        }
        container.addView(scrollView);
    }

    /**
     * Lists the last five years; a tap selects that year and clears the month so Apply filters by
     * whole year. Until one is tapped, the year and month left by the months tab stay set.
     */
    private void setupYearlyTab(LinearLayout container) {
        container.removeAllViews();
        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);

        for (int i = 0; i < 5; i++) {
            final int year = currentYear - i;
            Button btnYear = createFilterButton(String.valueOf(year), false);
            btnYear.setOnClickListener(v -> {
                selectedYear = year;
                selectedMonth = -1;
                btnYear.setSelected(true);
            });
            container.addView(btnYear);
        }
    }

    /**
     * Stores the given filter as the current one, rebuilds filteredList from historyList and hands
     * it to the adapter; every history snapshot also calls this with the stored values so new data
     * keeps the active filter.
     */
    private void applyFilter(String filterType, int year, int month, long amount) {
        currentFilterType = filterType;
        selectedYear = year;
        selectedMonth = month;
        filterAmount = amount;
        filteredList.clear();

        Calendar now = Calendar.getInstance();
        for (PayItem item : historyList) {
            Calendar itemCal = Calendar.getInstance();
            itemCal.setTimeInMillis(item.createdOn);

            boolean shouldInclude = false;

            // TODAY, WEEK and MONTH compare with the present moment; YEAR and SPECIFIC_MONTH use
            // the passed year and 0-based month; an unknown type includes nothing.
            switch (filterType) {
                case "ALL":
                    shouldInclude = true;
                    break;
                case "TODAY":
                    shouldInclude = isSameDay(itemCal, now);
                    break;
                case "WEEK":
                    shouldInclude = isSameWeek(itemCal, now);
                    break;
                case "MONTH":
                    shouldInclude = isSameMonth(itemCal, now);
                    break;
                case "YEAR":
                    shouldInclude = itemCal.get(Calendar.YEAR) == year;
                    break;
                case "SPECIFIC_MONTH":
                    shouldInclude = itemCal.get(Calendar.YEAR) == year &&
                            itemCal.get(Calendar.MONTH) == month;
                    break;
            }

            if (shouldInclude) {
                filteredList.add(item);
            }
        }

        // The adapter rebuilds its grouped rows from filteredList before the empty message is
        // updated.
        adapter.updateList(filteredList);
        updateEmptyState();

        // Scrolls to the last row because the adapter places the newest day at the bottom; the
        // scroll is posted with a 100 ms delay rather than run at once.
        recyclerTransactions.postDelayed(() -> {
            if (adapter.getItemCount() > 0) {
                recyclerTransactions.scrollToPosition(adapter.getItemCount() - 1);
            }
        }, 100);
    }

    /**
     * Both fields must match because the same day-of-year number recurs every year.
     */
    private boolean isSameDay(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Pairs the week-based year with WEEK_OF_YEAR so days of a week that spans New Year compare as
     * one week; both follow the calendar's default locale rules.
     */
    private boolean isSameWeek(Calendar cal1, Calendar cal2) {
        return cal1.getWeekYear() == cal2.getWeekYear() &&
                cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR);
    }

    private boolean isSameMonth(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
    }

    /**
     * The message names the filter only when one other than ALL is active.
     */
    private void updateEmptyState() {
        if (filteredList.isEmpty()) {
            String message = currentFilterType.equals("ALL") ? "No transactions found" :
                    "No transactions found for selected filter";
            tvEmpty.setText(message);
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the active network and updates the banner and Pay button only when the online state
     * differs from the last call.
     */
    private void checkConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = cm != null && cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnectedOrConnecting();
        // An unchanged state returns early so the green banner does not flash again every 5
        // seconds.
        if (wasOnline != null && wasOnline == isConnected) return;
        wasOnline = isConnected;
        if (isConnected) {
            layoutOfflineBanner.setBackgroundColor(0xFF4CAF50);
            tvOfflineStatus.setText("You are online");
            // Going online re-enables Pay only if the role check has finished and passed; the
            // first call runs before that answer, so Pay stays disabled here until enablePaymentUI
            // runs.
            btnPay.setEnabled(isWorkerVerified && isWorkerVerificationComplete);
            layoutOfflineBanner.setVisibility(View.VISIBLE);
            // The online banner hides after one second, while the offline banner stays until the
            // state changes.
            layoutOfflineBanner.postDelayed(() -> layoutOfflineBanner.setVisibility(View.GONE), 1000);
        } else {
            layoutOfflineBanner.setBackgroundColor(0xFFFF3B30);
            tvOfflineStatus.setText("You are offline");
            btnPay.setEnabled(false);
            layoutOfflineBanner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Caches the PIN hash and salt from the user's document; a missing document or field leaves
     * them null, and the payment path reads them again before asking for the PIN.
     */
    private void fetchUserPin() {
        firestore.collection("users").document(currentUid)
                .get()
                .addOnSuccessListener(doc -> {
                    if (doc.exists()) {
                        savedPinHash = doc.getString("pinHash");
                        savedSalt = doc.getString("pinSalt");
                    }
                })
                .addOnFailureListener(e -> Log.e("SECURITY", "Failed to fetch user PIN", e));
    }

    /**
     * Entry point for a payment: checks verification, parses etAmount and applies canMakeTransfer,
     * then reads the user's document to choose between asking for the PIN and setting one first.
     */
    private void checkIfPinExistsBeforePayment() {
        if (!isWorkerVerificationComplete) {
            Toast.makeText(this, "Please wait, verifying worker...", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isWorkerVerified) {
            Toast.makeText(this,
                    "Cannot transfer to this user - not a verified worker",
                    Toast.LENGTH_LONG).show();
            return;
        }

        String amtStr = etAmount.getText().toString().trim();
        if (TextUtils.isEmpty(amtStr)) {
            etAmount.setError("Enter amount");
            return;
        }

        long amount;
        try {
            amount = Long.parseLong(amtStr);
        } catch (NumberFormatException e) {
            etAmount.setError("Invalid amount");
            return;
        }

        // Long.parseLong accepts a sign, so -5 and 0 parse fine and are stopped here.
        if (amount <= 0) {
            etAmount.setError("Amount must be greater than 0");
            return;
        }

        if (!canMakeTransfer(amount)) {
            return;
        }

        // Re-reads the document instead of trusting the cached fields, so the hash and salt used
        // are the ones stored at this moment.
        firestore.collection("users").document(currentUid)
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    // Both fields must exist; with either missing the user sets a new PIN, and
                    // this method runs again once it is saved.
                    if (documentSnapshot.contains("pinHash") && documentSnapshot.contains("pinSalt")) {
                        savedPinHash = documentSnapshot.getString("pinHash");
                        savedSalt = documentSnapshot.getString("pinSalt");
                        checkAndAskPinBeforePayment(amount);
                    } else {
                        showSetPinDialog();
                    }
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(this, "Failed to verify security settings", Toast.LENGTH_SHORT).show();
                    Log.e("SECURITY", "Failed to verify PIN", e);
                });
    }

    /**
     * Full-screen keypad dialog that collects a new PIN twice; it is not cancelable, so it closes
     * only after the PIN has been saved.
     */
    private void showSetPinDialog() {
        Dialog pinDialog = new Dialog(this);
        pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pinDialog.setContentView(R.layout.dialog_set_pin);
        pinDialog.setCancelable(false);

        Window window = pinDialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView tvTitle = pinDialog.findViewById(R.id.tvTitle);
        View dot1 = pinDialog.findViewById(R.id.dot1);
        View dot2 = pinDialog.findViewById(R.id.dot2);
        View dot3 = pinDialog.findViewById(R.id.dot3);
        View dot4 = pinDialog.findViewById(R.id.dot4);
        GridLayout keypad = pinDialog.findViewById(R.id.numericKeypad);
        TextView tvBottomText = pinDialog.findViewById(R.id.tvBottomText);
        ImageView btnBackspace = pinDialog.findViewById(R.id.btnBackspace);

        // Starts from empty buffers in the first pass so digits from an earlier dialog are not
        // carried over.
        enteredPin = new StringBuilder();
        confirmPin = new StringBuilder();
        isSettingPin = true;
        isConfirmingPin = false;

        updatePinIndicator(dot1, dot2, dot3, dot4);
        tvTitle.setText("Set your new PIN");
        tvBottomText.setText("This keeps your account secure.");
        tvBottomText.setTextColor(getResources().getColor(android.R.color.darker_gray));

        setupNumericKeypad(pinDialog, keypad, dot1, dot2, dot3, dot4, tvTitle, tvBottomText);
        btnBackspace.setOnClickListener(v -> handleBackspace(dot1, dot2, dot3, dot4));

        pinDialog.show();
    }

    /**
     * Wires each keypad child whose text is exactly one digit to handleNumberInput; other children
     * are left alone.
     */
    private void setupNumericKeypad(Dialog dialog, GridLayout keypad, View dot1, View dot2, View dot3, View dot4,
                                    TextView tvTitle, TextView tvBottomText) {
        for (int i = 0; i < keypad.getChildCount(); i++) {
            View child = keypad.getChildAt(i);
            if (child instanceof TextView) {
                TextView btn = (TextView) child;
                String text = btn.getText().toString();

                // matches needs the whole text to be a single digit, so labels of two or more
                // characters are skipped.
                if (text.matches("\\d")) {
                    btn.setOnClickListener(v -> handleNumberInput(text, dialog, dot1, dot2, dot3, dot4, tvTitle, tvBottomText));
                }
            }
        }
    }

    /**
     * Appends a tapped digit to the buffer of the current pass, up to four; a full first pass
     * switches to the confirm pass after 300 ms, and a full confirm pass is checked at once.
     */
    private void handleNumberInput(String number, Dialog dialog, View dot1, View dot2, View dot3, View dot4,
                                   TextView tvTitle, TextView tvBottomText) {
        if (isSettingPin && !isConfirmingPin) {
            if (enteredPin.length() < 4) {
                enteredPin.append(number);
                updatePinIndicator(dot1, dot2, dot3, dot4);

                if (enteredPin.length() == 4) {
                    // The delay keeps the fourth filled dot visible before the dots clear for the
                    // confirm pass; taps during it are ignored because enteredPin is already full
                    // and the first-pass branch still applies.
                    new android.os.Handler().postDelayed(() -> {
                        isConfirmingPin = true;
                        confirmPin = new StringBuilder();
                        updatePinIndicator(dot1, dot2, dot3, dot4);
                        tvTitle.setText("Confirm your PIN");
                        tvBottomText.setText("Re-enter your PIN to confirm");
                        tvBottomText.setTextColor(getResources().getColor(android.R.color.darker_gray));
                    }, 300);
                }
            }
        } else if (isSettingPin && isConfirmingPin) {
            if (confirmPin.length() < 4) {
                confirmPin.append(number);
                updatePinIndicator(dot1, dot2, dot3, dot4);

                if (confirmPin.length() == 4) {
                    checkPinMatch(dialog, dot1, dot2, dot3, dot4, tvTitle, tvBottomText);
                }
            }
        }
    }

    /**
     * Removes the last digit of the current pass; does nothing on an empty buffer or outside the
     * set-PIN flow.
     */
    private void handleBackspace(View dot1, View dot2, View dot3, View dot4) {
        if (isSettingPin && !isConfirmingPin) {
            if (enteredPin.length() > 0) {
                enteredPin.deleteCharAt(enteredPin.length() - 1);
                updatePinIndicator(dot1, dot2, dot3, dot4);
            }
        } else if (isSettingPin && isConfirmingPin) {
            if (confirmPin.length() > 0) {
                confirmPin.deleteCharAt(confirmPin.length() - 1);
                updatePinIndicator(dot1, dot2, dot3, dot4);
            }
        }
    }

    /**
     * Clears all four dots, then fills as many as the active buffer holds: with 2 digits in the
     * confirm pass, dots 1 and 2 are filled.
     */
    private void updatePinIndicator(View dot1, View dot2, View dot3, View dot4) {
        dot1.setBackgroundResource(R.drawable.pin_dot_empty);
        dot2.setBackgroundResource(R.drawable.pin_dot_empty);
        dot3.setBackgroundResource(R.drawable.pin_dot_empty);
        dot4.setBackgroundResource(R.drawable.pin_dot_empty);

        // Outside the first pass this reads confirmPin, which is why confirmPin is emptied before
        // each switch to the confirm pass.
        int length = isSettingPin && !isConfirmingPin ? enteredPin.length() : confirmPin.length();

        if (length >= 1) dot1.setBackgroundResource(R.drawable.pin_dot_filled);
        if (length >= 2) dot2.setBackgroundResource(R.drawable.pin_dot_filled);
        if (length >= 3) dot3.setBackgroundResource(R.drawable.pin_dot_filled);
        if (length >= 4) dot4.setBackgroundResource(R.drawable.pin_dot_filled);
    }

    /**
     * Runs once the confirm pass is full: a weak first PIN or a mismatch shows a red message and
     * restarts both passes 1.5 s later, and a strong matching PIN is saved.
     */
    private void checkPinMatch(Dialog dialog, View dot1, View dot2, View dot3, View dot4,
                               TextView tvTitle, TextView tvBottomText) {
        String enteredPinStr = enteredPin.toString();
        String confirmPinStr = confirmPin.toString();

        // Strength is checked on the first entry even when the two entries differ, so a weak PIN
        // never reaches savePinToFirestore.
        if (!isPinStrong(enteredPinStr)) {
            tvBottomText.setText("PIN is too weak. Avoid simple patterns.");
            tvBottomText.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            new android.os.Handler().postDelayed(() ->
                    resetPinEntry(dialog, dot1, dot2, dot3, dot4, tvTitle, tvBottomText), 1500);
            return;
        }

        if (enteredPinStr.equals(confirmPinStr)) {
            savePinToFirestore(enteredPinStr, dialog);
        } else {
            tvBottomText.setText("PINs do not match. Please try again.");
            tvBottomText.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            new android.os.Handler().postDelayed(() -> {
                resetPinEntry(dialog, dot1, dot2, dot3, dot4, tvTitle, tvBottomText);
            }, 1500);
        }
    }

    /**
     * Rejects four identical digits and any run of four ascending consecutive digits; 7777 and
     * 3456 fail, while 4321 and 1357 pass. 0000 and 9999 also fall under the first rule.
     */
    private boolean isPinStrong(String pin) {
        if (pin.matches("(.)\\1{3}")) return false;
        if (pin.equals("1234") || pin.equals("0000") || pin.equals("9999")) return false;
        if (pin.matches(".*(0123|1234|2345|3456|4567|5678|6789).*")) return false;
        return true;
    }

    /**
     * Returns the keypad to the first pass with empty buffers and the default texts; isSettingPin
     * stays true.
     */
    private void resetPinEntry(Dialog dialog, View dot1, View dot2, View dot3, View dot4,
                               TextView tvTitle, TextView tvBottomText) {
        enteredPin = new StringBuilder();
        confirmPin = new StringBuilder();
        isConfirmingPin = false;
        updatePinIndicator(dot1, dot2, dot3, dot4);
        tvTitle.setText("Set your new PIN");
        tvBottomText.setText("This keeps your account secure.");
        tvBottomText.setTextColor(getResources().getColor(android.R.color.darker_gray));
    }

    /**
     * Hashes the PIN with a new random salt and writes both to the user's document. On success it
     * closes the dialog, refreshes the cached fields and restarts the payment check; on failure
     * the keypad restarts from the first pass.
     */
    private void savePinToFirestore(String pin, Dialog dialog) {
        Toast.makeText(this, "Setting up your PIN...", Toast.LENGTH_SHORT).show();

        String salt = generateSalt();
        String hashedPin = hashPinWithSalt(pin, salt);

        Map<String, Object> updates = new HashMap<>();
        updates.put("pinHash", hashedPin);
        updates.put("pinSalt", salt);

        // update() changes only these two fields and fails when the user's document does not
        // exist.
        firestore.collection("users").document(currentUid)
                .update(updates)
                .addOnSuccessListener(aVoid -> {
                    Toast.makeText(this, "PIN set successfully!", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    fetchUserPin();
                    // The restarted check reads the amount from etAmount again, so it proceeds
                    // with whatever the field still holds.
                    checkIfPinExistsBeforePayment();
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(this, "Failed to save PIN. Please try again.", Toast.LENGTH_SHORT).show();
                    // The dialog's views are looked up again by id because this callback holds no
                    // references to the ones given to the keypad handlers.
                    resetPinEntry(dialog,
                            dialog.findViewById(R.id.dot1),
                            dialog.findViewById(R.id.dot2),
                            dialog.findViewById(R.id.dot3),
                            dialog.findViewById(R.id.dot4),
                            dialog.findViewById(R.id.tvTitle),
                            dialog.findViewById(R.id.tvBottomText));
                });
    }

    /**
     * Returns 16 random bytes as 32 lowercase hex characters; this hex text, not the raw bytes, is
     * what gets stored and hashed.
     */
    private String generateSalt() {
        byte[] salt = new byte[16];
        secureRandom.nextBytes(salt);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            // %02x on a byte prints its unsigned value, so a byte of -1 becomes ff and each byte
            // yields exactly two characters.
            sb.append(String.format("%02x", salt[i]));
        }
        return sb.toString();
    }

    /**
     * Appends the hex salt to the PIN, applies SHA-256 1000 times with each round hashing the
     * previous 32-byte digest, and returns 64 lowercase hex characters; returns null if SHA-256 is
     * not available.
     */
    private String hashPinWithSalt(String pin, String salt) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The same PIN with a different salt gives a different result, so checking a PIN must
            // use the salt stored with its hash.
            String input = pin + salt;
            byte[] hash = input.getBytes();

            // digest() resets the MessageDigest after each call, so one instance serves every
            // round.
            for (int i = 0; i < 1000; i++) {
                hash = md.digest(hash);
            }

            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff maps a negative byte into 0 to 255, and single-digit results
                // get a leading 0, so 10 becomes 0a.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Forwards to the PIN entry dialog for the amount canMakeTransfer has already accepted.
     */
    private void checkAndAskPinBeforePayment(long amount) {
        showPinPopupForPayment(amount);
    }

    /**
     * Asks for the 4-digit PIN, compares its salted hash with savedPinHash and calls sendPayment
     * on a match; wrong entries count toward MAX_ATTEMPTS across dialogs.
     */
    private void showPinPopupForPayment(long amount) {
        Dialog pinDialog = new Dialog(this);
        pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pinDialog.setContentView(R.layout.dialog_enter_pin);
        pinDialog.setCancelable(true);

        Window window = pinDialog.getWindow();
        if (window != null) {
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        ImageView btnClose = pinDialog.findViewById(R.id.btnClose);
        PinView pinView = pinDialog.findViewById(R.id.pinView);
        TextView tvError = pinDialog.findViewById(R.id.tvError);
        Button btnSubmit = pinDialog.findViewById(R.id.btnConfirmPin);
        TextView tvRecipient = pinDialog.findViewById(R.id.tvRecipient);
        TextView tvAmount = pinDialog.findViewById(R.id.etAmount);

        // Marks the recipient with the verification state; payment reaches this dialog only after
        // the role check passed.
        tvRecipient.setText("To: " + workerName + (isWorkerVerified ? " ✓" : " ❌"));
        tvAmount.setText("₹" + amount);

        btnClose.setOnClickListener(v -> pinDialog.dismiss());

        pinView.setCursorVisible(true);
        pinView.requestFocus();
        // Shows the keyboard 200 ms after focusing the PinView, in addition to the
        // SOFT_INPUT_STATE_VISIBLE window mode.
        pinView.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(pinView, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);

        btnSubmit.setOnClickListener(v -> {
            // Once blocked, no PIN is checked, not even the right one.
            if (attempts >= MAX_ATTEMPTS) {
                Toast.makeText(this, "Too many wrong attempts! Access blocked temporarily.", Toast.LENGTH_LONG).show();
                pinDialog.dismiss();
                return;
            }
            String pin = pinView.getText().toString().trim();
            // A short entry shows an error without using up an attempt.
            if (pin.length() < 4) {
                tvError.setText("Enter 4-digit PIN");
                tvError.setVisibility(View.VISIBLE);
                return;
            }

            // savedSalt and savedPinHash come from the read made just before this dialog opened.
            String enteredHash = hashPinWithSalt(pin, savedSalt);
            if (enteredHash != null && enteredHash.equals(savedPinHash)) {
                attempts = 0;
                pinDialog.dismiss();
                sendPayment(amount);
            } else {
                // With MAX_ATTEMPTS at 5, the third wrong PIN shows 2 attempts left and the fifth
                // closes the dialog; later submits close it without checking.
                attempts++;
                if (attempts >= MAX_ATTEMPTS) {
                    Toast.makeText(this, "Too many wrong attempts! Access blocked temporarily.", Toast.LENGTH_LONG).show();
                    pinDialog.dismiss();
                } else {
                    tvError.setText("Wrong PIN! " + (MAX_ATTEMPTS - attempts) + " attempts left.");
                    tvError.setVisibility(View.VISIBLE);
                    pinView.setText("");
                    pinView.requestFocus();
                }
            }
        });

        pinDialog.show();
    }

    /**
     * Adds one payWithNumber document describing the transfer with status pending; on success it
     * starts the 30 s gap, adds the amount to today's total and shows a receipt, and on failure it
     * only restores the Pay button.
     */
    private void sendPayment(long amount) {
        btnPay.setEnabled(false);
        btnPay.setText("Processing...");

        // The transaction id is TXN, the current time in ms, an underscore and a random number
        // from 0 to 999.
        String txnId = "TXN" + System.currentTimeMillis() + "_" + secureRandom.nextInt(1000);
        // Read separately from the time in the id, so the two values can differ by a few
        // milliseconds.
        long timestamp = System.currentTimeMillis();

        Map<String, Object> pay = new HashMap<>();
        pay.put("senderId", currentUid);
        pay.put("receiverId", workerUid);
        pay.put("amount", amount);
        pay.put("createdOn", timestamp);
        pay.put("status", "pending");
        pay.put("txnId", txnId);
        // Both uids go into participants because loadHistory queries with whereArrayContains on
        // this field.
        pay.put("participants", Arrays.asList(currentUid, workerUid));

        firestore.collection("payWithNumber").add(pay)
                .addOnSuccessListener(docRef -> {
                    // Local bookkeeping happens only after the write succeeds, so a failed attempt
                    // uses up neither the interval nor the daily limit.
                    lastTransferTime = System.currentTimeMillis();
                    dailyTransferTotal += amount;

                    // Clearing the field triggers the amount watcher, which skips empty text.
                    etAmount.setText("");
                    btnPay.setEnabled(true);
                    btnPay.setText("Pay");

                    showReceiptPopup(amount, txnId, timestamp);
                    chipGroupQuickAmounts.clearCheck();
                    Toast.makeText(this, "Payment initiated successfully!", Toast.LENGTH_SHORT).show();
                })
                .addOnFailureListener(e -> {
                    btnPay.setEnabled(true);
                    btnPay.setText("Pay");
                    Toast.makeText(this, "Payment failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.e("PAYMENT_ERROR", "Payment failed: " + e.getMessage(), e);
                });
    }

    /**
     * Full-screen receipt that only its Done button closes; the copy button puts the transaction
     * id on the clipboard.
     */
    private void showReceiptPopup(long amount, String txnId, long timestamp) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_payment_receipt);
        dialog.setCancelable(false);

        TextView tvStatusMsg = dialog.findViewById(R.id.tvStatusMsg);
        LottieAnimationView successAnimation = dialog.findViewById(R.id.successAnimation);
        TextView tvAmount = dialog.findViewById(R.id.tvAmount);
        TextView tvTxnId = dialog.findViewById(R.id.tvTxnId);
        ImageButton btnCopy = dialog.findViewById(R.id.btnCopy);
        TextView tvSender = dialog.findViewById(R.id.tvSender);
        TextView tvReceiver = dialog.findViewById(R.id.tvReceiver);
        TextView tvDate = dialog.findViewById(R.id.tvDate);
        Button btnDone = dialog.findViewById(R.id.btnDone);

        tvStatusMsg.setText("Payment Successful");
        successAnimation.setRepeatCount(0);
        successAnimation.playAnimation();
        tvAmount.setText("₹" + amount);
        tvTxnId.setText(txnId);
        tvSender.setText("From: You");
        tvReceiver.setText("To: " + workerName + " ✓");
        // Formats the date in the device locale with day, short month, year and 12-hour time.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());
        tvDate.setText(sdf.format(new Date(timestamp)));

        btnCopy.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("txnId", txnId);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "Transaction ID copied!", Toast.LENGTH_SHORT).show();
            }
        });

        btnDone.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Keeps senderBalance in step with the wallet field of the user's document; a missing field
     * counts as 0, while an error keeps the last known balance.
     */
    private void listenBalance() {
        balanceListener = firestore.collection("users").document(currentUid)
                .addSnapshotListener((doc, e) -> {
                    if (e != null) {
                        Log.e("BALANCE_ERROR", "Error listening to balance", e);
                        return;
                    }
                    if (doc != null && doc.exists()) {
                        Long bal = doc.getLong("wallet");
                        senderBalance = bal != null ? bal : 0;
                        tvBalance.setText("Your Balance: ₹" + senderBalance);
                    }
                });
    }

    /**
     * Listens to every payWithNumber record listing the user as a participant and keeps only those
     * that also list this worker, so the list shows just this pair's transfers.
     */
    private void loadHistory() {
        historyListener = firestore.collection("payWithNumber")
                .whereArrayContains("participants", currentUid)
                .addSnapshotListener((snap, e) -> {
                    if (e != null) {
                        Log.e("PAY_DEBUG", "Error loading history", e);
                        tvEmpty.setVisibility(View.VISIBLE);
                        tvEmpty.setText("Error loading transactions");
                        return;
                    }

                    // Cleared before the null and empty checks, so an empty snapshot also empties
                    // the shown list.
                    historyList.clear();
                    if (snap != null && !snap.isEmpty()) {
                        for (DocumentSnapshot d : snap.getDocuments()) {
                            List<String> participants = (List<String>) d.get("participants");
                            // The query can match only one uid, so the worker's uid is checked
                            // here for each document.
                            if (participants != null &&
                                    participants.contains(currentUid) &&
                                    participants.contains(workerUid)) {

                                // A missing amount or createdOn becomes 0, and a missing txnId
                                // falls back to the document id.
                                PayItem p = new PayItem(
                                        d.getString("senderId"),
                                        d.getString("receiverId"),
                                        d.getLong("amount") != null ? d.getLong("amount") : 0,
                                        d.getLong("createdOn") != null ? d.getLong("createdOn") : 0,
                                        d.getString("status"),
                                        d.getString("txnId") != null ? d.getString("txnId") : d.getId());
                                historyList.add(p);
                            }
                        }
                        // Ascending by createdOn, oldest first.
                        Collections.sort(historyList, (a, b) -> Long.compare(a.createdOn, b.createdOn));
                    }

                    // Reapplies the stored filter so new snapshots keep the user's selection.
                    applyFilter(currentFilterType, selectedYear, selectedMonth, filterAmount);
                });
    }

    /**
     * Stops both snapshot listeners and the periodic connectivity check; when onCreate returned
     * early, the views were never looked up and the listeners never registered, so the null checks
     * skip all three.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (historyListener != null) historyListener.remove();
        if (balanceListener != null) balanceListener.remove();
        if (layoutOfflineBanner != null) layoutOfflineBanner.removeCallbacks(connectivityCheck);
    }

    // Transaction record shown in the history
    public static class PayItem {
        /**
         * The activity and adapter read these fields directly; amount is in whole units shown with
         * ₹, and createdOn is in epoch milliseconds.
         */
        String senderId, receiverId, status, txnId;
        long amount, createdOn;

        public PayItem() {}

        public PayItem(String senderId, String receiverId, long amount, long createdOn,
                       String status, String txnId) {
            this.senderId = senderId;
            this.receiverId = receiverId;
            this.amount = amount;
            this.createdOn = createdOn;
            this.status = status;
            this.txnId = txnId;
        }
    }

    // Adapter that groups transactions under date headers
    private class TransactionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Row kinds: a transfer sent by the current user, one received, or a String header placed
         * between them.
         */
        private static final int TYPE_SENT = 1;
        private static final int TYPE_RECEIVED = 2;
        private static final int TYPE_DATE_HEADER = 3;

        private final String currentUid;
        /**
         * Mixed list of String headers and PayItem rows in display order, rebuilt by
         * processTransactions.
         */
        private final List<Object> displayList;

        /**
         * Builds the first rows from the given list without keeping a reference to it.
         */
        TransactionAdapter(List<PayItem> list, String currentUid) {
            this.currentUid = currentUid;
            this.displayList = new ArrayList<>();
            processTransactions(list);
        }

        /**
         * Sorts transactions into today, yesterday, earlier this week and older, then lays them
         * out top to bottom as older, this week, Yesterday and Today with headers before each day,
         * so the newest rows end up last.
         */
        private void processTransactions(List<PayItem> transactions) {
            displayList.clear();

            if (transactions.isEmpty()) return;

            // Create separate lists for different time periods
            List<PayItem> todayItems = new ArrayList<>();
            List<PayItem> yesterdayItems = new ArrayList<>();
            List<PayItem> thisWeekItems = new ArrayList<>();
            List<PayItem> olderItems = new ArrayList<>();

            // todayCal is the present moment and yesterdayCal the same time one day earlier; only
            // their dates matter to isSameDay.
            Calendar todayCal = Calendar.getInstance();
            Calendar yesterdayCal = Calendar.getInstance();
            yesterdayCal.add(Calendar.DAY_OF_YEAR, -1);
            // Midnight of the Sunday that Calendar resolves within the current week marks where
            // this-week items begin.
            Calendar startOfWeekCal = Calendar.getInstance();
            startOfWeekCal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            startOfWeekCal.set(Calendar.HOUR_OF_DAY, 0);
            startOfWeekCal.set(Calendar.MINUTE, 0);
            startOfWeekCal.set(Calendar.SECOND, 0);
            startOfWeekCal.set(Calendar.MILLISECOND, 0);

            // Separate transactions by time periods
            for (PayItem item : transactions) {
                Calendar itemCal = Calendar.getInstance();
                itemCal.setTimeInMillis(item.createdOn);

                // The order of tests matters: today and yesterday are taken first, so the
                // this-week bucket only gets days before yesterday.
                if (isSameDay(itemCal, todayCal)) {
                    todayItems.add(item);
                } else if (isSameDay(itemCal, yesterdayCal)) {
                    yesterdayItems.add(item);
                } else if (itemCal.after(startOfWeekCal) && itemCal.before(todayCal)) {
                    thisWeekItems.add(item);
                } else {
                    olderItems.add(item);
                }
            }

            // Sort each group by time, oldest first
            todayItems.sort((a, b) -> Long.compare(a.createdOn, b.createdOn));
            yesterdayItems.sort((a, b) -> Long.compare(a.createdOn, b.createdOn));
            thisWeekItems.sort((a, b) -> Long.compare(a.createdOn, b.createdOn));
            olderItems.sort((a, b) -> Long.compare(a.createdOn, b.createdOn));

            // Add older items with date headers like "26 September"
            String lastDate = "";
            // Older items get a day-and-month header whenever the date text differs from the
            // previous item's; the header carries no year.
            for (PayItem item : olderItems) {
                String dateStr = new SimpleDateFormat("d MMMM", Locale.getDefault())
                        .format(new Date(item.createdOn));

                if (!dateStr.equals(lastDate)) {
                    displayList.add(dateStr);
                    lastDate = dateStr;
                }
                displayList.add(item);
            }

            // Add this week items grouped by day name
            Map<String, List<PayItem>> weekGroups = new HashMap<>();
            // Groups this week's items by weekday name in a HashMap, whose key order is arbitrary,
            // which is why the days are sorted below.
            for (PayItem item : thisWeekItems) {
                String dayName = new SimpleDateFormat("EEEE", Locale.getDefault())
                        .format(new Date(item.createdOn));

                if (!weekGroups.containsKey(dayName)) {
                    weekGroups.put(dayName, new ArrayList<>());
                }
                weekGroups.get(dayName).add(item);
            }

            // Order the days by their first transfer, oldest first
            List<String> sortedDays = new ArrayList<>(weekGroups.keySet());
            // Each group holds its items in ascending time order, so get(0) is its earliest
            // transfer and the days sort oldest first.
            Collections.sort(sortedDays, (a, b) -> {
                return Long.compare(weekGroups.get(a).get(0).createdOn, weekGroups.get(b).get(0).createdOn);
            });

            for (String day : sortedDays) {
                displayList.add(day);
                for (PayItem item : weekGroups.get(day)) {
                    displayList.add(item);
                }
            }

            // Add yesterday items
            if (!yesterdayItems.isEmpty()) {
                // All of yesterday's items sit under a single Yesterday header, oldest first.
                displayList.add("Yesterday");
                for (PayItem item : yesterdayItems) {
                    displayList.add(item);
                }
            }

            // Add today items (oldest first)
            if (!todayItems.isEmpty()) {
                // Today comes last, so scrolling to the final row shows the latest transfer.
                displayList.add("Today");
                for (PayItem item : todayItems) {
                    displayList.add(item);
                }
            }
        }

        /**
         * Same date test as the activity's: year and day of year must both match.
         */
        private boolean isSameDay(Calendar cal1, Calendar cal2) {
            return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                    cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
        }

        /**
         * Headers are Strings; a PayItem whose senderId is the current uid shows as sent, and any
         * other as received.
         */
        @Override
        public int getItemViewType(int position) {
            Object item = displayList.get(position);
            if (item instanceof String) {
                return TYPE_DATE_HEADER;
            } else if (item instanceof PayItem) {
                PayItem p = (PayItem) item;
                return p.senderId.equals(currentUid) ? TYPE_SENT : TYPE_RECEIVED;
            }
            return TYPE_SENT;
        }

        /**
         * Inflates the layout for the view type; anything other than sent or received gets the
         * date header layout.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_SENT) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_upitransaction_sent, parent, false);
                return new SentVH(v);
            } else if (viewType == TYPE_RECEIVED) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_upitransaction_received, parent, false);
                return new RecVH(v);
            } else {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_date_header, parent, false);
                return new DateHeaderVH(v);
            }
        }

        /**
         * Binds by holder class: headers show their text, and transfers show the amount, a Sent or
         * Received label and the time in 12-hour form.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Object item = displayList.get(position);

            if (holder instanceof DateHeaderVH) {
                DateHeaderVH h = (DateHeaderVH) holder;
                h.dateHeader.setText((String) item);
            } else if (holder instanceof SentVH) {
                PayItem p = (PayItem) item;
                SentVH h = (SentVH) holder;
                h.msg.setText("₹" + p.amount);
                h.status.setText("Sent");
                h.time.setText(new SimpleDateFormat("hh:mm a", Locale.getDefault())
                        .format(new Date(p.createdOn)));
            } else if (holder instanceof RecVH) {
                PayItem p = (PayItem) item;
                RecVH h = (RecVH) holder;
                h.msg.setText("₹" + p.amount);
                h.status.setText("Received");
                h.time.setText(new SimpleDateFormat("hh:mm a", Locale.getDefault())
                        .format(new Date(p.createdOn)));
            }
        }

        @Override
        public int getItemCount() {
            return displayList.size();
        }

        /**
         * Rebuilds every row from the new list and refreshes the whole RecyclerView.
         */
        public void updateList(List<PayItem> newList) {
            processTransactions(newList);
            notifyDataSetChanged();
        }

        /**
         * Sent and received rows look up the same view ids in their separate layouts.
         */
        class SentVH extends RecyclerView.ViewHolder {
            TextView msg, time, status;

            SentVH(@NonNull View itemView) {
                super(itemView);
                msg = itemView.findViewById(R.id.tvMessage);
                time = itemView.findViewById(R.id.tvTime);
                status = itemView.findViewById(R.id.tvStatus);
            }
        }

        class RecVH extends RecyclerView.ViewHolder {
            TextView msg, time, status;

            RecVH(@NonNull View itemView) {
                super(itemView);
                msg = itemView.findViewById(R.id.tvMessage);
                time = itemView.findViewById(R.id.tvTime);
                status = itemView.findViewById(R.id.tvStatus);
            }
        }

        class DateHeaderVH extends RecyclerView.ViewHolder {
            TextView dateHeader;

            DateHeaderVH(@NonNull View itemView) {
                super(itemView);
                dateHeader = itemView.findViewById(R.id.tvDateHeader);
            }
        }
    }
}
