/*
 * Lets a signed-in worker withdraw money from their wallet to a registered UPI ID or bank account,
 * with a four-digit PIN check before submitting. onCreate wires the views, keeps the wallet
 * balance live through a Firestore snapshot listener and loads the accounts of the selected type.
 * A tap on the request button runs in order: checkIfPinExists, then validateAmount, then either
 * the set-PIN dialog or the enter-PIN dialog, where a salted hash is compared, then
 * requestWithdraw, which writes a pending document to withdrawRequests and opens the success
 * screen. The steps share currentWallet, the parallel account lists with selectedBankIndex,
 * currentType, the PIN buffers and state flags, and the online and in-progress flags set by a
 * network callback.
 */
package com.galvenia.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.chaos.view.PinView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Firestore success and snapshot callbacks run on the main thread, so every field here is read and
 * written on the UI thread; the network callback alone hops back with runOnUiThread.
 */
public class W_WithdrawActivity extends BaseActivity {

    private Spinner spinnerSelectBank;
    private TextView tvBankNameCard, tvAccountType, tvPrimaryBadge;
    private EditText etWithdrawAmount;
    private Button btnRequestWithdraw;

    private ImageView imgBankLogo;
    private LinearLayout layoutSelectedBank;
    private RadioGroup rgAccountTypeMain;

    private FirebaseFirestore db;
    private DocumentReference userRef;
    /**
     * withdrawRef is a top-level collection shared by all users, while bankAccountsRef is a
     * subcollection under this worker's own user document.
     */
    private CollectionReference withdrawRef, bankAccountsRef;
    private String workerId;
    /**
     * Kept so onDestroy can detach the wallet listener.
     */
    private ListenerRegistration walletListener;

    /**
     * Last balance seen by the snapshot listener; it stays 0 until a snapshot with a wallet field
     * arrives, so until then validateAmount rejects every amount as insufficient.
     */
    private long currentWallet = 0;
    /**
     * bankAccounts and bankIds are parallel lists filled together in query order by
     * loadBankAccounts, so index i in both refers to the same account document.
     */
    private ArrayList<Map<String, Object>> bankAccounts = new ArrayList<>();
    private ArrayList<String> bankIds = new ArrayList<>();
    /**
     * Index into bankAccounts; set to 0 when there is one account, otherwise by the spinner.
     */
    private int selectedBankIndex = 0;
    /**
     * Either "upi" or "bank"; its starting value decides which accounts onCreate loads first.
     */
    private String currentType = "upi";

    /**
     * Counts wrong PINs across every enter-PIN dialog opened by this activity instance; no code in
     * the class lowers it, so once it reaches MAX_ATTEMPTS confirm taps are refused until the
     * activity is recreated.
     */
    private int attempts = 0;
    private static final int MAX_ATTEMPTS = 5;

    private LinearLayout layoutOfflineBanner;
    /**
     * Starts false, so the request button refuses to act until the network callback reports a
     * network.
     */
    private boolean isOnline = false;
    /**
     * Set by requestWithdraw and cleared by resetButtonState, so a second tap during a submission
     * is refused.
     */
    private boolean requestInProgress = false;
    /**
     * Null means no connectivity state has been shown yet, so the first report always updates the
     * banner.
     */
    private Boolean wasOnline = null;
    private ConnectivityManager.NetworkCallback networkCallback;

    // PIN dialog variables
    private StringBuilder enteredPin = new StringBuilder();
    /**
     * During PIN setup, enteredPin holds the first entry and confirmPin the repeated one.
     */
    private StringBuilder confirmPin = new StringBuilder();
    /**
     * Together they form the setup stage: setting and not confirming is the first entry, setting
     * and confirming is the repeat.
     */
    private boolean isSettingPin = false;
    private boolean isConfirmingPin = false;
    /**
     * Used only to generate the per-user PIN salt.
     */
    private final SecureRandom secureRandom = new SecureRandom();

    // Constants
    private static final long MIN_WITHDRAW_AMOUNT = 100;
    /**
     * Limits in rupees: the text watcher clamps to the maximum, validateAmount checks both ends,
     * and requestWithdraw checks the minimum again.
     */
    private static final long MAX_WITHDRAW_AMOUNT = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);

        tvBankNameCard = findViewById(R.id.tvBankNameCard);
        tvAccountType = findViewById(R.id.tvAccountType);
        tvPrimaryBadge = findViewById(R.id.tvPrimaryBadge);
        etWithdrawAmount = findViewById(R.id.etAmount);
        btnRequestWithdraw = findViewById(R.id.btnRequestWithdraw);
        imgBankLogo = findViewById(R.id.imgBankLogo);
        layoutSelectedBank = findViewById(R.id.layoutSelectedBank);
        spinnerSelectBank = findViewById(R.id.spinnerSelectBank);
        rgAccountTypeMain = findViewById(R.id.rgAccountTypeMain);

        layoutOfflineBanner = findViewById(R.id.layoutOfflineBanner);


        ImageView icBack = findViewById(R.id.icback);

        // CLEAR_TOP closes any activities above an existing home screen in the task, so going back
        // does not stack another copy on top.
        icBack.setOnClickListener(v -> {
            Intent intent = new Intent(W_WithdrawActivity.this, WorkerHomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });

        FloatingActionButton btnAddBank = findViewById(R.id.btnAddBank);
        btnAddBank.setOnClickListener(v ->
                startActivity(new Intent(this, W_BankRegisterActivity.class)));


        // Clamps typed amounts as the user edits, before any validation on submit.
        etWithdrawAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is left alone so the user can clear the field completely.
                if (!s.toString().isEmpty()) {
                    try {
                        long amt = Long.parseLong(s.toString());
                        // Typing 12000 shows the error and replaces the text with 10000; that
                        // setText runs this watcher again with 10000, which passes, so it does not
                        // loop.
                        if (amt > MAX_WITHDRAW_AMOUNT) {
                            etWithdrawAmount.setError("Maximum withdrawal amount is ₹" + MAX_WITHDRAW_AMOUNT);
                            etWithdrawAmount.setText(String.valueOf(MAX_WITHDRAW_AMOUNT));
                            // setText places the cursor at the start, so it is moved to the end
                            // and further typing appends.
                            etWithdrawAmount.setSelection(etWithdrawAmount.getText().length());
                        }
                    } catch (NumberFormatException e) {
                        etWithdrawAmount.setText("");
                    }
                }
            }
        });


        findViewById(R.id.btnGoHistory).setOnClickListener(v ->
                startActivity(new Intent(this, W_TransactionHistoryActivity.class)));

        // Without a signed-in user the activity closes before any Firestore reference is built;
        // the return is needed because the lines below dereference workerId.
        workerId = FirebaseAuth.getInstance().getUid();
        if (workerId == null) {
            finish();
            return;
        }

        db = FirebaseFirestore.getInstance();
        // The user document holds the wallet balance and the pinHash and pinSalt fields read and
        // written below.
        userRef = db.collection("users").document(workerId);
        withdrawRef = db.collection("withdrawRequests");
        bankAccountsRef = userRef.collection("bankAccounts");

        // Starting the listener early lets the balance arrive before the user submits.
        observeWallet();
        loadBankAccounts(currentType);

        // The bank radio button maps to "bank" and any other checked id maps to "upi"; each change
        // reloads the list for the new type.
        rgAccountTypeMain.setOnCheckedChangeListener((group, checkedId) -> {
            currentType = (checkedId == R.id.rbBankMain) ? "bank" : "upi";
            loadBankAccounts(currentType);
        });

        // Offline and in-progress states are refused here, before any amount check or Firestore
        // call.
        btnRequestWithdraw.setOnClickListener(v -> {
            if (!isOnline) {
                Toast.makeText(this, "You are offline. Cannot withdraw.", Toast.LENGTH_SHORT).show();
                return;
            }
            if (requestInProgress) {
                Toast.makeText(this, "Request in progress. Please wait.", Toast.LENGTH_SHORT).show();
                return;
            }
            checkIfPinExists();
        });

        // The banner and isOnline stay at their defaults until this callback reports a network.
        monitorNetwork();
    }

    private void observeWallet() {
        walletListener = userRef.addSnapshotListener((doc, error) -> {
            // Errors, a missing document or a missing wallet field leave currentWallet at its
            // previous value.
            if (error != null || doc == null || !doc.exists()) return;
            Long wallet = doc.getLong("wallet");
            if (wallet != null) {
                currentWallet = wallet.longValue();
            }
        });
    }

    /**
     * If the query fails, only a toast is shown and the lists from the previous load are kept.
     */
    private void loadBankAccounts(String type) {
        bankAccountsRef.whereEqualTo("type", type)
                .get()
                .addOnSuccessListener(qs -> {
                    // The lists are cleared only when new results arrive, so the previous
                    // selection stays usable while the query runs.
                    bankAccounts.clear();
                    bankIds.clear();
                    ArrayList<String> bankDisplay = new ArrayList<>();

                    for (DocumentSnapshot doc : qs.getDocuments()) {
                        Map<String, Object> data = doc.getData();
                        if (data == null) continue;

                        String bankName = (String) data.get("bankName");
                        String accNum = (String) data.get("accountNumber");
                        String upiId = (String) data.get("upiId");

                        // Bank entries need both bankName and accountNumber and UPI entries need
                        // upiId; incomplete documents are skipped before being added, which keeps
                        // bankDisplay, bankAccounts and bankIds the same length and in the same
                        // order.
                        if ("bank".equals(type)) {
                            if (bankName != null && accNum != null) {
                                bankDisplay.add(bankName + " - " + maskAccount(accNum));
                            } else continue;
                        } else {
                            if (upiId != null) {
                                bankDisplay.add("UPI: " + upiId);
                            } else continue;
                        }

                        bankAccounts.add(data);
                        bankIds.add(doc.getId());
                    }

                    // With no usable accounts both views are hidden, and the now-empty list makes
                    // showPinDialog refuse to continue.
                    if (bankAccounts.isEmpty()) {
                        Toast.makeText(this, "No " + type + " account registered!", Toast.LENGTH_SHORT).show();
                        layoutSelectedBank.setVisibility(View.GONE);
                        spinnerSelectBank.setVisibility(View.GONE);
                        return;
                    }

                    // A single account needs no spinner, so it is selected directly at index 0.
                    if (bankAccounts.size() == 1) {
                        spinnerSelectBank.setVisibility(View.GONE);
                        layoutSelectedBank.setVisibility(View.VISIBLE);
                        selectedBankIndex = 0;
                        showSelectedBank(0, type);
                    } else {
                        spinnerSelectBank.setVisibility(View.VISIBLE);
                        layoutSelectedBank.setVisibility(View.VISIBLE);
                        ArrayAdapter<String> adapter =
                                new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, bankDisplay);
                        spinnerSelectBank.setAdapter(adapter);

                        // Setting the adapter makes the spinner select position 0 and fire
                        // onItemSelected, which fills the card; the captured type is the one this
                        // load was made for.
                        spinnerSelectBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                selectedBankIndex = position;
                                showSelectedBank(position, type);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {}
                        });
                    }
                })
                .addOnFailureListener(e -> Toast.makeText(this, "Failed to load " + type + " accounts: " + e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    /**
     * Fills the selected-account card from bankAccounts at the given index, using the bank or UPI
     * fields depending on type.
     */
    private void showSelectedBank(int index, String type) {
        Map<String, Object> acc = bankAccounts.get(index);

        if ("bank".equals(type)) {
            tvBankNameCard.setText(acc.get("bankName") + " - " + maskAccount((String) acc.get("accountNumber")));
            tvAccountType.setText("Savings account");
            imgBankLogo.setImageResource(R.drawable.bank_icon);
        } else {
            tvBankNameCard.setText("UPI: " + acc.get("upiId"));
            tvAccountType.setText("UPI Payment");
            imgBankLogo.setImageResource(R.drawable.bhim);
        }


        // The primary badge marks only the first account returned by the query.
        tvPrimaryBadge.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * For example "1234567890" becomes "****7890"; null or strings of four characters or fewer are
     * returned unchanged.
     */
    private String maskAccount(String accNum) {
        if (accNum != null && accNum.length() > 4)
            return "****" + accNum.substring(accNum.length() - 4);
        return accNum;
    }

    /**
     * The amount is validated first, so a bad amount never causes a Firestore read.
     */
    private void checkIfPinExists() {
        if (!validateAmount()) return;

        userRef.get().addOnSuccessListener(documentSnapshot -> {
            boolean hasPinHash = documentSnapshot.contains("pinHash");
            boolean hasPinSalt = documentSnapshot.contains("pinSalt");

            // The set-PIN dialog opens only when the user document exists and lacks either field;
            // a missing document goes to the enter-PIN dialog.
            if (documentSnapshot.exists() && (!hasPinHash || !hasPinSalt)) {
                // Show Set PIN dialog
                showSetPinDialog();
            } else {
                // Show Enter PIN dialog directly
                showPinDialog();
            }

        }).addOnFailureListener(e -> {
            Toast.makeText(this, "Error checking PIN: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Checks run in order and the first failure sets the field error, focuses the field and
     * returns false; "0" fails the positive check before the minimum check, "50" fails the
     * minimum, and "5000" with a balance of 3000 fails the balance check.
     */
    private boolean validateAmount() {
        String amtStr = etWithdrawAmount.getText().toString().trim();

        if (TextUtils.isEmpty(amtStr)) {
            etWithdrawAmount.setError("Enter amount to withdraw");
            etWithdrawAmount.requestFocus();
            return false;
        }

        long amount;
        try {
            amount = Long.parseLong(amtStr);
        } catch (NumberFormatException e) {
            etWithdrawAmount.setError("Invalid amount entered");
            etWithdrawAmount.requestFocus();
            return false;
        }

        if (amount <= 0) {
            etWithdrawAmount.setError("Amount must be greater than 0");
            etWithdrawAmount.requestFocus();
            return false;
        }

        if (amount < MIN_WITHDRAW_AMOUNT) {
            etWithdrawAmount.setError("Minimum withdrawal amount is ₹" + MIN_WITHDRAW_AMOUNT);
            etWithdrawAmount.requestFocus();
            return false;
        }

        if (amount > MAX_WITHDRAW_AMOUNT) {
            etWithdrawAmount.setError("Maximum withdrawal amount is ₹" + MAX_WITHDRAW_AMOUNT);
            etWithdrawAmount.requestFocus();
            return false;
        }

        // Compared against the live balance from the snapshot listener, not a fresh read.
        if (amount > currentWallet) {
            etWithdrawAmount.setError("Insufficient balance");
            etWithdrawAmount.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Shows a full-screen custom keypad for choosing and confirming a new PIN; the dialog closes
     * only after the PIN is saved.
     */
    private void showSetPinDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_set_pin);
        // Back and outside taps cannot close it, so PIN setup must finish through
        // savePinToFirestore.
        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        View dot1 = dialog.findViewById(R.id.dot1);
        View dot2 = dialog.findViewById(R.id.dot2);
        View dot3 = dialog.findViewById(R.id.dot3);
        View dot4 = dialog.findViewById(R.id.dot4);
        GridLayout numericKeypad = dialog.findViewById(R.id.numericKeypad);
        TextView tvBottomText = dialog.findViewById(R.id.tvBottomText);
        ImageView btnBackspace = dialog.findViewById(R.id.btnBackspace);

        // Buffers and stage flags are reset before the keypad is wired, so the dots start empty
        // and input begins at the first entry.
        enteredPin = new StringBuilder();
        confirmPin = new StringBuilder();
        isSettingPin = true;
        isConfirmingPin = false;

        updatePinIndicator(dot1, dot2, dot3, dot4);
        tvTitle.setText("Set your new PIN");
        tvBottomText.setText("This keeps your account secure.");
        tvBottomText.setTextColor(getResources().getColor(android.R.color.darker_gray));

        setupNumericKeypad(dialog, numericKeypad, dot1, dot2, dot3, dot4, tvTitle, tvBottomText);

        btnBackspace.setOnClickListener(v -> handleBackspace(dot1, dot2, dot3, dot4));

        dialog.show();
    }

    /**
     * Attaches a listener to each keypad child that is a TextView with one digit as its text;
     * other children, such as the backspace image, are skipped.
     */
    private void setupNumericKeypad(Dialog dialog, GridLayout keypad, View dot1, View dot2, View dot3, View dot4, TextView tvTitle, TextView tvBottomText) {
        for (int i = 0; i < keypad.getChildCount(); i++) {
            View child = keypad.getChildAt(i);
            if (child instanceof TextView) {
                TextView tv = (TextView) child;
                String text = tv.getText().toString();
                // Each listener captures its own digit string, which is what handleNumberInput
                // appends.
                if (text.matches("\\d")) {
                    tv.setOnClickListener(v -> handleNumberInput(text, dialog, dot1, dot2, dot3, dot4, tvTitle, tvBottomText));
                }
            }
        }
    }

    /**
     * Routes a digit to the first-entry or confirmation buffer depending on the stage flags;
     * outside PIN setup the digit is ignored.
     */
    private void handleNumberInput(String number, Dialog dialog, View dot1, View dot2, View dot3, View dot4, TextView tvTitle, TextView tvBottomText) {
        if (isSettingPin && !isConfirmingPin) {
            // First PIN input
            if (enteredPin.length() < 4) {
                enteredPin.append(number);
                updatePinIndicator(dot1, dot2, dot3, dot4);

                // The 300 ms delay lets the fourth dot appear filled before the dots clear and the
                // title changes to the confirmation step.
                if (enteredPin.length() == 4) {
                    // Move to confirmation after short delay
                    new Handler().postDelayed(() -> {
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
            // Confirmation PIN input
            if (confirmPin.length() < 4) {
                confirmPin.append(number);
                updatePinIndicator(dot1, dot2, dot3, dot4);

                // The fourth confirmation digit triggers the comparison at once.
                if (confirmPin.length() == 4) {
                    checkPinMatch(dialog, dot1, dot2, dot3, dot4, tvTitle, tvBottomText);
                }
            }
        }
    }

    /**
     * Removes the last digit only from the buffer of the current stage and redraws the dots.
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
     * Clears all four dots, then fills the first N; with two digits entered, dot1 and dot2 are
     * filled.
     */
    private void updatePinIndicator(View dot1, View dot2, View dot3, View dot4) {
        dot1.setBackgroundResource(R.drawable.pin_dot_empty);
        dot2.setBackgroundResource(R.drawable.pin_dot_empty);
        dot3.setBackgroundResource(R.drawable.pin_dot_empty);
        dot4.setBackgroundResource(R.drawable.pin_dot_empty);

        // Outside the first-entry stage the length comes from confirmPin.
        int length = isSettingPin && !isConfirmingPin ? enteredPin.length() : confirmPin.length();

        if (length >= 1) dot1.setBackgroundResource(R.drawable.pin_dot_filled);
        if (length >= 2) dot2.setBackgroundResource(R.drawable.pin_dot_filled);
        if (length >= 3) dot3.setBackgroundResource(R.drawable.pin_dot_filled);
        if (length >= 4) dot4.setBackgroundResource(R.drawable.pin_dot_filled);
    }

    /**
     * On a match the first PIN is saved; otherwise a red message shows and after 1.5 s setup
     * restarts from the first entry.
     */
    private void checkPinMatch(Dialog dialog, View dot1, View dot2, View dot3, View dot4, TextView tvTitle, TextView tvBottomText) {
        String firstPin = enteredPin.toString();
        String secondPin = confirmPin.toString();

        if (firstPin.equals(secondPin)) {
            // PINs match, save to Firestore
            savePinToFirestore(firstPin, dialog);
        } else {
            // PINs don't match, show error
            tvBottomText.setText("PINs do not match. Please try again.");
            // During the 1.5 s wait confirmPin still holds four digits, so further taps are
            // ignored until the reset.
            tvBottomText.setTextColor(getResources().getColor(android.R.color.holo_red_dark));

            // Reset after delay
            new Handler().postDelayed(() -> {
                resetPinEntry(dialog, dot1, dot2, dot3, dot4, tvTitle, tvBottomText);
            }, 1500);
        }
    }

    /**
     * isSettingPin stays true, so the dialog returns to the first-entry stage rather than leaving
     * setup.
     */
    private void resetPinEntry(Dialog dialog, View dot1, View dot2, View dot3, View dot4, TextView tvTitle, TextView tvBottomText) {
        enteredPin = new StringBuilder();
        confirmPin = new StringBuilder();
        isConfirmingPin = false;

        updatePinIndicator(dot1, dot2, dot3, dot4);
        tvTitle.setText("Set your new PIN");
        tvBottomText.setText("This keeps your account secure.");
        tvBottomText.setTextColor(getResources().getColor(android.R.color.darker_gray));
    }

    /**
     * A fresh salt is generated on every save and only its hash is stored, never the PIN itself.
     */
    private void savePinToFirestore(String pin, Dialog dialog) {
        Toast.makeText(this, "Setting up your PIN...", Toast.LENGTH_SHORT).show();

        // Generate salt and hash the PIN
        String salt = generateSalt();
        String hashedPin = hashPinWithSalt(pin, salt);

        // Save to Firestore
        Map<String, Object> pinData = new HashMap<>();
        pinData.put("pinHash", hashedPin);
        pinData.put("pinSalt", salt);

        // update writes only these two fields and fails if the user document does not exist.
        userRef.update(pinData)
                .addOnSuccessListener(aVoid -> {
                    Toast.makeText(this, "PIN set successfully!", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();

                    // After setting PIN, show the PIN entry dialog
                    showPinDialog(); // This will now ask for the PIN you just set
                })
                .addOnFailureListener(e -> {
                    // On failure the views are found again from the dialog and setup restarts at
                    // the first entry, while the dialog stays open.
                    Toast.makeText(this, "Failed to save PIN. Please try again.", Toast.LENGTH_SHORT).show();

                    // Reset the PIN entry dialog on error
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
     * 16 random bytes are formatted as two lowercase hex characters each, giving a 32-character
     * salt; %02x formats a negative byte as its unsigned value, so each byte is exactly two
     * characters.
     */
    private String generateSalt() {
        byte[] salt = new byte[16];
        secureRandom.nextBytes(salt);
        StringBuilder sb = new StringBuilder();
        for (byte b : salt) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * The same PIN and salt always produce the same 64-character hex string, which is what the
     * enter-PIN check compares against the stored pinHash.
     */
    private String hashPinWithSalt(String pin, String salt) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The PIN digits come first, followed by the salt's hex text; all of these characters
            // are ASCII, so each becomes one byte.
            String saltedPin = pin + salt;
            byte[] bytes = saltedPin.getBytes();

            // Multiple rounds of hashing for security
            for (int i = 0; i < 1000; i++) {
                // Each of the 1000 rounds hashes the previous 32-byte digest; digest() resets the
                // MessageDigest, so every round starts from a clean state.
                bytes = md.digest(bytes);
            }

            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff gives 0 to 255; values below 16 give one hex character and get
                // a leading zero, so a byte of 10 becomes "0a".
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) sb.append('0');
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Returns null when SHA-256 is unavailable.
            return null;
        }
    }

    private void showPinDialog() {
        // Validated again because this also runs after PIN setup, and the balance may have changed
        // since the first check.
        if (!validateAmount()) return;

        if (bankAccounts.isEmpty()) {
            Toast.makeText(this, "Register your " + currentType + " account first.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The account is read once, when the dialog opens, and is used only for the recipient
        // line.
        Map<String, Object> acc = bankAccounts.get(selectedBankIndex);
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_enter_pin);
        // Unlike the set-PIN dialog, this one can be dismissed with back or an outside tap.
        dialog.setCancelable(true);

        PinView pinView = dialog.findViewById(R.id.pinView);
        pinView.setTextSize(40f);
        pinView.setCursorVisible(true);
        pinView.setTransformationMethod(new PasswordTransformationMethod());

        TextView tvError = dialog.findViewById(R.id.tvError);
        ImageView btnClose = dialog.findViewById(R.id.btnClose);
        Button btnConfirm = dialog.findViewById(R.id.btnConfirmPin);
        TextView tvRecipient = dialog.findViewById(R.id.tvRecipient);
        // This lookup searches the dialog's layout, so it finds the dialog's amount label and not
        // the activity's input field with the same id.
        TextView tvAmount = dialog.findViewById(R.id.etAmount);

        if ("bank".equals(currentType)) {
            // Bank accounts show their accountHolder field, while UPI accounts show the UPI ID.
            tvRecipient.setText("To: " + acc.get("accountHolder"));
        } else {
            tvRecipient.setText("To: " + acc.get("upiId"));
        }
        tvAmount.setText("₹" + etWithdrawAmount.getText().toString().trim());

        btnClose.setOnClickListener(v -> dialog.dismiss());

        // Posted with a delay so it runs after dialog.show() at the end of this method, once the
        // PinView is on screen and can take focus and the keyboard.
        pinView.postDelayed(() -> {
            pinView.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(pinView, InputMethodManager.SHOW_IMPLICIT);
        }, 200);

        btnConfirm.setOnClickListener(v -> {
            // Once blocked, no PIN is checked, not even the right one.
            if (attempts >= MAX_ATTEMPTS) {
                Toast.makeText(this, "Too many wrong attempts!", Toast.LENGTH_LONG).show();
                dialog.dismiss();
                return;
            }
            // The trimmed PinView text is what gets hashed and compared.
            String pin = pinView.getText().toString().trim();

            // Fewer than four characters are rejected locally, without a network read or a counted
            // attempt.
            if (pin.length() < 4) {
                tvError.setText("Enter 4-digit PIN");
                tvError.setVisibility(View.VISIBLE);
                return;
            }

            // ✅ fetch user's saved hashed PIN from Firestore
            userRef.get().addOnSuccessListener(documentSnapshot -> {
                // The hash and salt are fetched again on every confirm, so a PIN saved moments
                // earlier is the one checked.
                if (documentSnapshot != null && documentSnapshot.exists()) {
                    String savedHash = documentSnapshot.getString("pinHash");
                    String savedSalt = documentSnapshot.getString("pinSalt");

                    if (savedHash != null && savedSalt != null) {
                        // Hash entered PIN with saved salt
                        String inputHash = hashPinWithSalt(pin, savedSalt);

                        // A match dismisses the dialog and submits the withdrawal.
                        if (inputHash.equals(savedHash)) {
                            // ✅ PIN matched
                            dialog.dismiss();
                            requestWithdraw();
                        } else {
                            // With MAX_ATTEMPTS at 5, the third wrong PIN shows "2 attempts left"
                            // and the fifth closes the dialog; after that, any confirm tap stops
                            // at the check above.
                            attempts++;
                            if (attempts >= MAX_ATTEMPTS) {
                                Toast.makeText(this, "Too many wrong attempts!", Toast.LENGTH_LONG).show();
                                dialog.dismiss();
                            } else {
                                tvError.setText("Wrong PIN! " + (MAX_ATTEMPTS - attempts) + " attempts left");
                                tvError.setVisibility(View.VISIBLE);
                                pinView.setText("");
                                pinView.requestFocus();
                            }
                        }
                    } else {
                        // Both fields must be present; with either missing nothing is compared and
                        // no attempt is counted.
                        tvError.setText("PIN not set, please set PIN first");
                        tvError.setVisibility(View.VISIBLE);
                    }
                }
            }).addOnFailureListener(e -> {
                // A failed read shows only a toast and counts no attempt.
                Toast.makeText(this, "Error fetching PIN", Toast.LENGTH_SHORT).show();
            });
        });

        dialog.show();
    }


    /**
     * Marks the request as in progress and disables the button first; every early return below
     * calls resetButtonState to undo that.
     */
    private void requestWithdraw() {
        requestInProgress = true;
        btnRequestWithdraw.setEnabled(false);
        btnRequestWithdraw.setText("Processing...");

        // The amount is parsed again from the field, because it may have been edited after the PIN
        // dialog opened.
        String amtStr = etWithdrawAmount.getText().toString().trim();
        if (TextUtils.isEmpty(amtStr)) {
            Toast.makeText(this, "Enter an amount to withdraw", Toast.LENGTH_SHORT).show();
            resetButtonState();
            return;
        }

        long requestAmount;
        try {
            requestAmount = Long.parseLong(amtStr);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Invalid amount entered", Toast.LENGTH_SHORT).show();
            resetButtonState();
            return;
        }

        if (requestAmount <= 0) {
            Toast.makeText(this, "Enter a valid amount", Toast.LENGTH_SHORT).show();
            resetButtonState();
            return;
        }

        if (requestAmount < MIN_WITHDRAW_AMOUNT) {
            Toast.makeText(this, "Minimum withdrawal amount is ₹" + MIN_WITHDRAW_AMOUNT, Toast.LENGTH_SHORT).show();
            resetButtonState();
            return;
        }

        // Checked against the balance held at this moment; the request itself leaves the wallet
        // unchanged.
        if (requestAmount > currentWallet) {
            Toast.makeText(this, "Insufficient balance", Toast.LENGTH_SHORT).show();
            resetButtonState();
            return;
        }

        Map<String, Object> bankDetails = bankAccounts.get(selectedBankIndex);
        // document() with no path creates a new auto-ID reference locally without a network call,
        // and its id serves both as the document id and as the transactionId field.
        final String txnId = withdrawRef.document().getId();
        // Device time in milliseconds; the same value goes into the document and into the success
        // screen's extras.
        final long createdOn = System.currentTimeMillis();

        Map<String, Object> requestData = new HashMap<>();
        requestData.put("transactionId", txnId);
        requestData.put("workerId", workerId);
        requestData.put("amount", requestAmount);
        requestData.put("status", "pending");
        requestData.put("createdOn", createdOn);
        requestData.put("accountType", currentType);
        // The whole account map from the query is stored with the request, together with the
        // balance seen now and a walletDeducted flag set to false.
        requestData.put("accountInfo", bankDetails);
        requestData.put("walletDeducted", false);
        requestData.put("originalBalance", currentWallet);

        // This class writes only this request document.
        withdrawRef.document(txnId).set(requestData)
                .addOnSuccessListener(v -> {
                    Toast.makeText(this, "Withdrawal request submitted!", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(this, W_WithdrawSuccessActivity.class);
                    intent.putExtra("amount", requestAmount);
                    intent.putExtra("transactionId", txnId);
                    intent.putExtra("accountType", currentType);
                    intent.putExtra("status", "pending");

                    if ("bank".equals(currentType)) {
                        intent.putExtra("bankName", (String) bankDetails.get("bankName"));
                        intent.putExtra("accountNumber", (String) bankDetails.get("accountNumber"));
                    } else {
                        intent.putExtra("upiId", (String) bankDetails.get("upiId"));
                    }
                    intent.putExtra("createdOn", createdOn);
                    startActivity(intent);
                    // finish removes this screen, so pressing back from the success screen does
                    // not return to the form.
                    finish();
                })
                .addOnFailureListener(e -> {
                    // On failure the button is re-enabled so the user can try again.
                    Toast.makeText(this, "Withdrawal failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    resetButtonState();
                });
    }

    /**
     * Clears the in-progress flag and restores the button; the network callback also toggles the
     * button's enabled state.
     */
    private void resetButtonState() {
        requestInProgress = false;
        btnRequestWithdraw.setEnabled(true);
        btnRequestWithdraw.setText("Request Withdraw");
    }

    /**
     * Tracks every network with internet capability and reports online while at least one is
     * present.
     */
    private void monitorNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        // Offline only once every network with internet is lost, e.g. not on Wi-Fi loss while
        // mobile data stays up.
        Set<Network> available = new HashSet<>();
        // These callbacks run on a ConnectivityManager thread, which is why the available set is
        // touched only here and banner updates are posted to the UI thread.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                available.add(network);
                runOnUiThread(() -> updateConnectivityBanner(true));
            }

            @Override
            public void onLost(@NonNull Network network) {
                available.remove(network);
                // The result is computed before posting, so the UI lambda sees a fixed value; with
                // Wi-Fi and mobile data both up, losing Wi-Fi leaves one network, so online stays
                // true and the banner ignores the unchanged state.
                boolean online = !available.isEmpty();
                runOnUiThread(() -> updateConnectivityBanner(online));
            }
        };
        // Registering also delivers onAvailable for matching networks that are already connected;
        // if none are, no callback fires and isOnline stays false.
        cm.registerNetworkCallback(request, networkCallback);
    }

    /**
     * Both are null when onCreate finished early for lack of a signed-in user, hence the null
     * checks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (walletListener != null) walletListener.remove();
        if (networkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(networkCallback);
        }
    }

    // The banner that shows online or offline status
    private void updateConnectivityBanner(boolean online) {
        // Repeated reports of the same state are ignored, for example a second onAvailable while
        // already online.
        if (wasOnline != null && wasOnline == online) return;
        wasOnline = online;
        isOnline = online;

        if (online) {
            layoutOfflineBanner.setBackgroundColor(0xFF4CAF50); // green
            TextView tvOfflineStatus = layoutOfflineBanner.findViewById(R.id.tvOfflineStatus);
            tvOfflineStatus.setText("You are online");
            layoutOfflineBanner.setVisibility(View.VISIBLE);
            // The button is re-enabled whenever the connection returns, even during a submission;
            // the click handler still refuses while requestInProgress is set.
            btnRequestWithdraw.setEnabled(true);

            // The green online banner is shown for one second and then hidden.
            layoutOfflineBanner.postDelayed(() ->
                    layoutOfflineBanner.setVisibility(View.GONE), 1000);
        } else {
            layoutOfflineBanner.setBackgroundColor(0xFFFF3B30); // red
            TextView tvOfflineStatus = layoutOfflineBanner.findViewById(R.id.tvOfflineStatus);
            tvOfflineStatus.setText("📶 You're offline - Please check your internet connection");
            layoutOfflineBanner.setVisibility(View.VISIBLE);
            // The red offline banner stays visible, and the button stays disabled until a network
            // becomes available again.
            btnRequestWithdraw.setEnabled(false);
        }
    }
}
