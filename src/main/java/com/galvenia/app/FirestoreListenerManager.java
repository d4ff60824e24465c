/*
 * Keeps one static, process-wide list of Firestore listener registrations so they can all be
 * detached with a single call.
 */
package com.galvenia.app;

import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.List;

public class FirestoreListenerManager {

    private static final List<ListenerRegistration> activeListeners = new ArrayList<>();

    public static void register(ListenerRegistration reg) {
        if (reg != null) {
            activeListeners.add(reg);
        }
    }

    public static void clearAll() {
        // Removes each listener, then empties the list so later registrations start fresh.
        for (ListenerRegistration reg : activeListeners) {
            reg.remove();
        }
        activeListeners.clear();
    }
}
