// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps SDK).
package com.google.android.gms.maps;

/** The map's control switches, kept so they can be read back; the stand-in draws no controls. */
public final class UiSettings {

    // Defaults of the real map: no zoom buttons, compass on.
    private boolean zoomControlsEnabled = false;
    private boolean compassEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }
}
