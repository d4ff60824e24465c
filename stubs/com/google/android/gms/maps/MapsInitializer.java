// Stand-in for com.google.android.gms.maps.MapsInitializer (Google Maps SDK).
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/** The stand-in map needs no set-up, so initializing always succeeds. */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
