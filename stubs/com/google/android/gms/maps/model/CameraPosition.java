package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps SDK's CameraPosition (play-services-maps is not a dependency): where the
 * map's camera looks (the centre of the map) and its zoom level.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    /**
     * No tilt or bearing, unlike the Maps SDK's class.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
