package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings (see MapView): the stand-in draws no controls, so these
 * settings change nothing.
 */
public class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }
}
