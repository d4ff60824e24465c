// Stand-in for com.google.firebase.firestore.FieldValue (Cloud Firestore's write sentinels).
package com.google.firebase.firestore;

/**
 * A value computed by the database at write time; here only increment.
 */
public final class FieldValue {

    private final long amount;

    private FieldValue(long amount) {
        this.amount = amount;
    }

    public static FieldValue increment(long amount) {
        return new FieldValue(amount);
    }

    /** A missing or non-numeric field counts as 0, as on the server. */
    Object applyTo(Object previous) {
        if (previous instanceof Long) return (Long) previous + amount;
        if (previous instanceof Double) return (Double) previous + amount;
        return amount;
    }
}
