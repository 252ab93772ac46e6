package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps Android API's UiSettings: the map's on-screen controls. Zoom
 * controls are on until turned off.
 */
public final class UiSettings {
    private boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
