// Stand-in for com.google.firebase.firestore.FirebaseFirestoreException (Cloud Firestore).
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

/**
 * A failed Firestore operation, with the status code the server would give.
 */
public class FirebaseFirestoreException extends FirebaseException {

    public enum Code { NOT_FOUND }

    private final Code code;

    public FirebaseFirestoreException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
