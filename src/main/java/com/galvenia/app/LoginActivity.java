/*
 * Decides where the app opens. If a user is already signed in, no layout is shown: the device's
 * Android ID is written to the user's document as activeDevice, and the stored role then picks the
 * next screen. Otherwise the login layout shows a terms line whose links are bold and not
 * underlined, and a ten-digit phone number leads to OtpActivity. Redirects clear the task, so
 * going back never returns here.
 */
package com.galvenia.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity {

    private TextInputEditText phoneNumberInput;
    private Button continueBtn;

    private FirebaseAuth mAuth;
    private FirebaseFirestore db;

    private String deviceId;

    private static final int REQUEST_READ_PHONE_STATE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize Firebase immediately
        mAuth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();

        // Get device ID early
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        FirebaseUser user = mAuth.getCurrentUser();

        if (user != null) {
            // User already logged in - go directly to main flow
            enforceSingleDevice(user.getUid());
        } else {
            // User not logged in - SHOW THE UI
            setContentView(R.layout.activity_login);

            phoneNumberInput = findViewById(R.id.phoneNumberInput);
            continueBtn = findViewById(R.id.continueBtn);

            // Make layout visible
            findViewById(R.id.rootLayout).setVisibility(View.VISIBLE);

            // Terms setup
            TextView termsView = findViewById(R.id.termsText);
            termsView.setText(
                    Html.fromHtml(
                            "<b>I agree to the</b> " +
                                    "<a href='https://app-legal.example/terms-and-conditions.html'><b>Terms & Conditions</b></a> " +
                                    "and " +
                                    "<a href='https://app-legal.example/privacy-policy.html'><b>Privacy Policy</b></a>",
                            Html.FROM_HTML_MODE_LEGACY
                    )
            );

            // A LinkMovementMethod is needed for taps on the links to open them.
            termsView.setMovementMethod(LinkMovementMethod.getInstance());
            termsView.setLinksClickable(true);
            termsView.setLinkTextColor(Color.BLACK);

            // Remove underline from links
            CharSequence text = termsView.getText();
            if (text instanceof Spannable) {
                Spannable s = (Spannable) text;
                URLSpan[] spans = s.getSpans(0, text.length(), URLSpan.class);
                SpannableStringBuilder ssb = new SpannableStringBuilder(s);
                for (URLSpan span : spans) {
                    int start = s.getSpanStart(span);
                    int end = s.getSpanEnd(span);
                    ssb.removeSpan(span);
                    ssb.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, 0);
                }
                termsView.setText(ssb);
            }

            // Continue button click
            continueBtn.setOnClickListener(v -> {
                String phone = phoneNumberInput.getText().toString().trim();

                // Accepts exactly 10 digits after trimming.
                if (phone.matches("\\d{10}")) {
                    goToOtp(phone);
                } else {
                    phoneNumberInput.setError("Enter a valid 10-digit number");
                }
            });
        }
    }

    private void fallbackUI() {
        runOnUiThread(() -> {
            findViewById(R.id.rootLayout).setVisibility(View.VISIBLE);
        });
    }

    private void goToOtp(String phone) {
        // check if phone already exists
        db.collection("users")
                .whereEqualTo("phoneNumber", phone)
                .get()
                .addOnCompleteListener(task -> {
                    // OtpActivity opens with the same phone extra whether or not a user with this
                    // number exists, and even when the query fails; createNewUser does the same.
                    if (task.isSuccessful() && !task.getResult().isEmpty()) {
                        Intent i = new Intent(LoginActivity.this, OtpActivity.class);
                        i.putExtra("phone", phone);
                        startActivity(i);
                    } else {
                        createNewUser(phone);
                    }
                });
    }

    private void createNewUser(String phone) {
        Intent i = new Intent(LoginActivity.this, OtpActivity.class);
        i.putExtra("phone", phone);
        startActivity(i);
    }

    // ---------------------------------------------------------
    // RECORD THIS DEVICE AS THE ACTIVE DEVICE
    // ---------------------------------------------------------
    private void enforceSingleDevice(String uid) {
        DocumentReference userRef = db.collection("users").document(uid);

        userRef.get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {

                if (task.getResult().exists()) {
                    // Routing by role goes ahead whether this update succeeds or fails.
                    userRef.update("activeDevice", deviceId)
                            .addOnSuccessListener(aVoid -> redirectBasedOnRole())
                            .addOnFailureListener(e -> redirectBasedOnRole());
                }
                else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("activeDevice", deviceId);
                    map.put("phoneNumber", mAuth.getCurrentUser().getPhoneNumber());

                    userRef.set(map)
                            .addOnSuccessListener(aVoid -> redirectBasedOnRole())
                            .addOnFailureListener(e -> redirectToRoleSelection());
                }
            } else {
                // A failed read also goes on to role routing.
                redirectBasedOnRole();
            }
        });
    }

    // ---------------------------------------------------------
    // REDIRECT AFTER LOGIN
    // ---------------------------------------------------------
    private void redirectBasedOnRole() {
        FirebaseUser user = mAuth.getCurrentUser();
        if (user == null) {
            // If user becomes null, show login UI again; onCreate sets it up for a signed-out user
            recreate();
            return;
        }

        String uid = user.getUid();

        db.collection("users").document(uid).get()
                .addOnCompleteListener(task -> {

                    if (task.isSuccessful() && task.getResult().exists()) {

                        // The role is matched without regard to case: Worker lowercases to worker
                        // and opens WorkerHomeActivity. A null or empty role, or any value other
                        // than user or worker, opens RoleSelectionActivity.
                        String role = task.getResult().getString("role");

                        Intent intent;

                        if (role == null || role.isEmpty()) {
                            intent = new Intent(LoginActivity.this, RoleSelectionActivity.class);
                        } else {

                            switch (role.toLowerCase()) {

                                case "user":
                                    intent = new Intent(LoginActivity.this, UserHomeActivity.class);
                                    break;

                                case "worker":
                                    intent = new Intent(LoginActivity.this, WorkerHomeActivity.class);
                                    break;

                                default:
                                    intent = new Intent(LoginActivity.this, RoleSelectionActivity.class);
                            }
                        }

                        // Clearing the task leaves the target as the only activity, so pressing
                        // back from it exits instead of returning to login.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();

                    } else {
                        // A failed read or a missing user document also falls back to role
                        // selection.
                        redirectToRoleSelection();
                    }
                });
    }

    private void redirectToRoleSelection() {

        Intent i = new Intent(LoginActivity.this, RoleSelectionActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    private static class URLSpanNoUnderline extends URLSpan {

        URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setFakeBoldText(true);
        }
    }
}
