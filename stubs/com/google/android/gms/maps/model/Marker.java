package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API's Marker: a pin on the map with a title and an info
 * window that is either shown or hidden. Two markers are equal only if they are the same object.
 */
public final class Marker {
    private final LatLng position;
    private final String title;
    private boolean infoWindowShown = false;

    /**
     * Made by GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options) {
        // The options' icon is dropped, while the Maps API draws the marker with it.
        position = options.position;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
