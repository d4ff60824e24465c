// Stand-in for com.google.firebase.Timestamp, Firestore's point-in-time value.
package com.google.firebase;

import java.util.Date;

/**
 * A point in time as Firestore stores it; ordered by time in queries.
 */
public final class Timestamp implements Comparable<Timestamp> {

    private final long millis;

    public Timestamp(Date date) {
        this.millis = date.getTime();
    }

    public Date toDate() {
        return new Date(millis);
    }

    @Override
    public int compareTo(Timestamp other) {
        return Long.compare(millis, other.millis);
    }
}
