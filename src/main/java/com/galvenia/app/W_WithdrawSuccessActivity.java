/*
 * Shows the outcome of a withdrawal using only values passed in the launching intent: amount,
 * transaction id, payout target and time, with a tap to copy the id. Done returns to the
 * transaction history screen and closes this one.
 */
package com.galvenia.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class W_WithdrawSuccessActivity extends BaseActivity {

    private TextView tvAmount, tvTxnId, tvCopy, tvBankOrUpi, tvDate;
    private Button btnDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar is made transparent and content is drawn behind the system bars before
        // the layout is set.
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        WindowCompat.setDecorFitsSystemWindows(window, false);
        setContentView(R.layout.activity_withdraw_success);
        tvAmount = findViewById(R.id.tvAmount);
        tvTxnId = findViewById(R.id.centerText);
        tvCopy = findViewById(R.id.endText);
        tvBankOrUpi = findViewById(R.id.tvBankOrUpi);
        tvDate = findViewById(R.id.tvDate);
        btnDone = findViewById(R.id.btnDone);
        Intent intent = getIntent();
        long amount = intent.getLongExtra("amount", 0);
        String txnId = intent.getStringExtra("transactionId");
        String bankName = intent.getStringExtra("bankName");
        String accountNumber = intent.getStringExtra("accountNumber");
        String upiId = intent.getStringExtra("upiId");
        // When the intent has no createdOn, the current time is shown instead.
        long timestamp = intent.getLongExtra("createdOn", System.currentTimeMillis());

        tvAmount.setText("₹" + amount);
        tvTxnId.setText(txnId);
        tvCopy.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The clipboard service is checked for null before use, and the toast appears only
            // after a copy.
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("Txn ID", txnId);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "Transaction ID copied", Toast.LENGTH_SHORT).show();
            }
        });
        // A non-empty UPI id takes priority; the bank line needs both a bank name and an account
        // number.
        if (upiId != null && !upiId.isEmpty()) {
            tvBankOrUpi.setText("UPI: " + upiId);
        } else if (bankName != null && accountNumber != null) {
            // Only the last four characters are shown, e.g. "123456789" becomes "6789"; four or
            // fewer are shown whole.
            String last4 = accountNumber.length() > 4 ? accountNumber.substring(accountNumber.length() - 4) : accountNumber;
            tvBankOrUpi.setText("Bank: " + bankName + " - " + last4);
        } else {
            tvBankOrUpi.setText("Payment Method: Unknown");
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());
        tvDate.setText(sdf.format(new Date(timestamp)));
        btnDone.setOnClickListener(v -> {
            Intent i = new Intent(this, W_TransactionHistoryActivity.class);
            // CLEAR_TOP removes activities above an existing history instance instead of stacking
            // a new one on top, and finish closes this screen.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        });
    }
}
