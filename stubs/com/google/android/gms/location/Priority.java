// Stand-in for com.google.android.gms.location.Priority (Google Play services location).
package com.google.android.gms.location;

/** Location request priorities, with the real library's values. */
public final class Priority {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private Priority() {
    }
}
