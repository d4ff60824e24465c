// Stand-in for com.google.firebase.firestore.ListenerRegistration (Cloud Firestore).
package com.google.firebase.firestore;

/**
 * Handle of a snapshot listener; remove() stops further callbacks.
 */
public interface ListenerRegistration {

    void remove();
}
