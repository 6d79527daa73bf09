package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Maps SDK's CameraUpdate (play-services-maps is not a dependency): a camera move
 * to a point at a zoom level, made by CameraUpdateFactory.newLatLngZoom.
 */
public final class CameraUpdate {
    /**
     * Public fields here; the SDK's CameraUpdate exposes none.
     */
    public final LatLng target;
    public final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
