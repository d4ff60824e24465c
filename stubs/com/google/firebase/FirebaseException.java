// Stand-in for com.google.firebase.FirebaseException, the base of Firebase's checked exceptions.
package com.google.firebase;

/**
 * A failure reported by a Firebase service.
 */
public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
