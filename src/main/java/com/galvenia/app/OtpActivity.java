/*
 * Verifies a phone number through Firebase phone auth by SMS code, then signs the user in.
 * onCreate builds the full number from the "phone" extra and calls sendCode, which starts
 * verification with the shared callbacks object. onCodeSent stores the verification id, and
 * verifyCode later pairs it with the typed code. The automatic path (onVerificationCompleted) and
 * the manual path both end in signIn. signIn locks the button until the sign-in task finishes and,
 * on success, replaces the whole task with LoginActivity.
 */
package com.galvenia.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

/**
 * Verifies the phone number from LoginActivity with an SMS code and signs the user in. After
 * sign-in LoginActivity is started again, and it sends the signed-in user on by role.
 */
public class OtpActivity extends BaseActivity {

    private static final String TAG = "OtpActivity";

    private EditText etOtp;
    private Button btnVerify;
    private TextView tvOtpInfo;

    private FirebaseAuth mAuth;
    private String phoneNumber;
    /**
     * Null until onCodeSent runs, and verifyCode refuses to build a credential while it is null.
     */
    private String verificationId;

    /**
     * Built as a field initializer, so it already exists when onCreate calls sendCode, and every
     * request from sendCode reports back through it.
     */
    private final PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks =
            new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                @Override
                public void onVerificationCompleted(@NonNull PhoneAuthCredential credential) {
                    // The code was read automatically, or no code is needed for this number.
                    signIn(credential);
                }

                @Override
                public void onVerificationFailed(@NonNull FirebaseException e) {
                    // A failure leaves verificationId unchanged, so verifyCode still blocks until
                    // a code has been sent.
                    Log.e(TAG, "Verification failed", e);
                    Toast.makeText(OtpActivity.this, "Verification failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCodeSent(@NonNull String id, @NonNull PhoneAuthProvider.ForceResendingToken token) {
                    verificationId = id;
                    Toast.makeText(OtpActivity.this, "OTP sent to " + phoneNumber, Toast.LENGTH_SHORT).show();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        etOtp = findViewById(R.id.etOtp);
        btnVerify = findViewById(R.id.btnVerify);
        tvOtpInfo = findViewById(R.id.tvOtpInfo);

        mAuth = FirebaseAuth.getInstance();

        // The extra is the bare local number. A missing or blank value closes the screen before
        // any Firebase request is made.
        String phone = getIntent().getStringExtra("phone");
        if (phone == null || phone.trim().isEmpty()) {
            Toast.makeText(this, "Phone number missing", Toast.LENGTH_SHORT).show();
            finish();
            // Stops onCreate so that sendCode never runs while phoneNumber is null.
            return;
        }
        // LoginActivity passes the 10 digits; Firebase needs the number in E.164 form.
        phoneNumber = "+91" + phone.trim();
        tvOtpInfo.setText("Enter the code sent to " + phoneNumber);

        btnVerify.setOnClickListener(v -> verifyCode());

        sendCode();
    }

    private void sendCode() {
        // The 60-second timeout bounds the wait for automatic SMS retrieval, and setActivity ties
        // the request to this screen.
        PhoneAuthOptions options = PhoneAuthOptions.newBuilder(mAuth)
                .setPhoneNumber(phoneNumber)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(this)
                .setCallbacks(callbacks)
                .build();
        PhoneAuthProvider.verifyPhoneNumber(options);
    }

    private void verifyCode() {
        String code = etOtp.getText().toString().trim();
        if (code.isEmpty()) {
            etOtp.setError("Enter the OTP");
            return;
        }
        if (verificationId == null) {
            Toast.makeText(this, "Please wait for the OTP to arrive", Toast.LENGTH_SHORT).show();
            return;
        }
        // The credential combines the server-issued id with the user's code; a wrong code only
        // shows up as a failed sign-in task.
        signIn(PhoneAuthProvider.getCredential(verificationId, code));
    }

    private void signIn(PhoneAuthCredential credential) {
        // Disabled before the asynchronous call so a second tap cannot start a parallel sign-in;
        // only the failure branch enables it again.
        btnVerify.setEnabled(false);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // LoginActivity records the device and routes by role.
                        Intent intent = new Intent(OtpActivity.this, LoginActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes this screen and everything
                        // beneath it, so Back cannot return to code entry after sign-in.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        Log.e(TAG, "Sign-in failed", task.getException());
                        btnVerify.setEnabled(true);
                        etOtp.setError("Invalid OTP");
                        Toast.makeText(this, "Invalid OTP. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
