package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker (see com.google.android.gms.maps.MapView): a marker as it was
 * added.
 */
public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public String getTitle() {
        return options.getTitle();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }
}
