package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API's BitmapDescriptorFactory: makes marker images from
 * drawable resources.
 */
public final class BitmapDescriptorFactory {

    /**
     * No maps initialization is needed here, unlike the Maps API.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
