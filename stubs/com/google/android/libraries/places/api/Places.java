// Stand-in for com.google.android.libraries.places.api.Places (Places SDK), which needs Google's
// servers.
package com.google.android.libraries.places.api;

import android.content.Context;

/** Remembers that the app initialized Places; the stand-in uses no key. */
public final class Places {

    private static boolean initialized;

    private Places() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context context, String apiKey) {
        initialized = true;
    }
}
