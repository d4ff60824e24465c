// Stand-in for com.google.firebase.auth.PhoneAuthProvider (Firebase Authentication).
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * Starts phone verification and turns a verification id plus code into a credential.
 */
public class PhoneAuthProvider {

    private PhoneAuthProvider() {
    }

    /** "Sends" a code (see FirebaseAuth); the callbacks run on the main thread. */
    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        options.auth.sendCode(options.phoneNumber, options.callbacks);
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    /**
     * Outcome of verifyPhoneNumber. This stand-in never reads a code by itself, so
     * onVerificationCompleted is not called.
     */
    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    /** Opaque token the real API hands over with onCodeSent. */
    public static class ForceResendingToken {

        ForceResendingToken() {
        }
    }
}
