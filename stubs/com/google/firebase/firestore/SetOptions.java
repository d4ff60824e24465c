// Stand-in for com.google.firebase.firestore.SetOptions (Cloud Firestore).
package com.google.firebase.firestore;

/**
 * Options of DocumentReference.set; merge() is the only one, so passing any SetOptions merges.
 */
public final class SetOptions {

    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
