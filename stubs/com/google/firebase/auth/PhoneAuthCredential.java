// Stand-in for com.google.firebase.auth.PhoneAuthCredential (Firebase Authentication).
package com.google.firebase.auth;

/**
 * A verification id with the code the user typed, to sign in with.
 */
public class PhoneAuthCredential {

    final String verificationId;
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
