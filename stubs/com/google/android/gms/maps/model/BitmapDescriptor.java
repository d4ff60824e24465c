// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps SDK).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker icon: a bitmap, or none for the default marker. */
public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The icon's bitmap, or null for the default marker. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
