package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Maps SDK's CameraUpdateFactory (play-services-maps is not a dependency), with
 * the one factory the app uses.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /**
     * No map initialization is needed here, unlike the SDK's factory.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        if (latLng == null) {
            throw new NullPointerException("latLng is null");
        }
        return new CameraUpdate(latLng, zoom);
    }
}
