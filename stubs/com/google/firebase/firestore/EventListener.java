// Stand-in for com.google.firebase.firestore.EventListener (Cloud Firestore).
package com.google.firebase.firestore;

/**
 * Receives snapshots from addSnapshotListener: a value, or an error.
 */
public interface EventListener<T> {

    void onEvent(T value, FirebaseFirestoreException error);
}
