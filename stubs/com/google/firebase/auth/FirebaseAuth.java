// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication, a Google-hosted
// sign-in service): phone sign-in done on the device, the code "sent" to the Android log.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Phone-number sign-in. verifyPhoneNumber logs a random 6-digit code under the tag "AuthStandIn";
 * signing in with that code makes the number's user current, kept in SharedPreferences
 * ("auth_stand_in") across app restarts until signOut().
 */
public class FirebaseAuth {

    private static final String TAG = "AuthStandIn";
    private static final String PREFS = "auth_stand_in";
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static FirebaseAuth instance;

    private final FirebaseApp app;
    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // verification id -> {phone number, code}; the real service keeps these on its side
    private final Map<String, String[]> sentCodes = new HashMap<>();

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
        this.prefs = app.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        String uid = prefs.getString("uid", null);
        return uid == null ? null : new FirebaseUser(uid, prefs.getString("phoneNumber", null));
    }

    public String getUid() {
        return prefs.getString("uid", null);
    }

    public void signOut() {
        prefs.edit().clear().apply();
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        String[] sent;
        synchronized (sentCodes) {
            sent = sentCodes.get(credential.verificationId);
            // An accepted code is removed, so it signs in only once; a wrong code stays usable,
            // and codes here never expire, unlike the real service's.
            if (sent != null && sent[1].equals(credential.smsCode)) sentCodes.remove(credential.verificationId);
        }
        if (sent == null || !sent[1].equals(credential.smsCode)) {
            mainHandler.post(() -> source.setException(new FirebaseAuthInvalidCredentialsException(
                    "The verification code is invalid. Please check and enter the correct verification code again.")));
        } else {
            prefs.edit().putString("uid", uidFor(sent[0])).putString("phoneNumber", sent[0]).apply();
            AuthResult result = new AuthResult(getCurrentUser());
            mainHandler.post(() -> source.setResult(result));
        }
        return source.getTask();
    }

    /** Called by PhoneAuthProvider.verifyPhoneNumber. */
    void sendCode(String phoneNumber, PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks) {
        // E.164: a plus sign, then up to 15 digits with no leading zero.
        if (phoneNumber == null || !phoneNumber.matches("\\+[1-9]\\d{6,14}")) {
            mainHandler.post(() -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                    "The format of the phone number provided is incorrect: " + phoneNumber)));
            return;
        }
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        String verificationId = randomId(32);
        synchronized (sentCodes) {
            sentCodes.put(verificationId, new String[]{phoneNumber, code});
        }
        Log.i(TAG, "Code for " + phoneNumber + ": " + code);
        mainHandler.post(() -> callbacks.onCodeSent(verificationId, new PhoneAuthProvider.ForceResendingToken()));
    }

    /** The same 28-character uid for a phone number every time, from its SHA-256. */
    private static String uidFor(String phoneNumber) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(phoneNumber.getBytes(StandardCharsets.UTF_8));
            StringBuilder uid = new StringBuilder();
            // The real service assigns uids on its servers; here each character is a hash byte mod
            // 62 (byte 200 gives index 14, 'O'), so a number gets the same uid on any device.
            for (int i = 0; i < 28; i++) uid.append(ALPHANUMERIC.charAt((hash[i] & 0xff) % ALPHANUMERIC.length()));
            return uid.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomId(int length) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) id.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        return id.toString();
    }
}
