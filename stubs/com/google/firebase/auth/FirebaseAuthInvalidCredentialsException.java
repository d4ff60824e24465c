// Stand-in for com.google.firebase.auth.FirebaseAuthInvalidCredentialsException (Firebase
// Authentication).
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * A wrong verification code, or a phone number not in E.164 form.
 */
public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
