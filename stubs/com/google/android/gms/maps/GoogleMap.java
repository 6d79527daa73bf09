package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * The map as the app drives it: its camera (the point at the centre and the zoom level) and its
 * map type. Stand-in for the Maps SDK's GoogleMap (play-services-maps is not a dependency); the map
 * view of the SupportMapFragment stand-in draws from it and pans it when dragged.
 */
public final class GoogleMap {
    /** Map types as the Maps SDK numbers them. */
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    /** Web-map tiles are 256 px wide at zoom 0, the whole world in one tile. */
    private static final double WORLD_SIZE_PX = 256.0;

    private final View mapView;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), 2.0f);
    private int mapType = MAP_TYPE_NORMAL;

    GoogleMap(View mapView) {
        this.mapView = mapView;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setMapType(int mapType) {
        if (mapType < MAP_TYPE_NONE || mapType > MAP_TYPE_HYBRID) {
            throw new IllegalArgumentException("Unknown map type " + mapType);
        }
        this.mapType = mapType;
        mapView.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public void moveCamera(CameraUpdate update) {
        // This is not bound to the main thread here, unlike the SDK's GoogleMap.
        cameraPosition = new CameraPosition(update.target, update.zoom);
        mapView.invalidate();
    }

    /**
     * Pans the camera by a drag of dx, dy pixels (content follows the finger, so the centre moves
     * the other way), at the current zoom on an equirectangular world.
     */
    void scrollBy(float dx, float dy) {
        // This is linear in latitude, unlike the SDK's Mercator map.
        double degreesPerPx = 360.0 / (WORLD_SIZE_PX * Math.pow(2.0, cameraPosition.zoom)
                * mapView.getResources().getDisplayMetrics().density);
        LatLng target = cameraPosition.target;
        LatLng moved = new LatLng(target.latitude + dy * degreesPerPx, target.longitude - dx * degreesPerPx);
        cameraPosition = new CameraPosition(moved, cameraPosition.zoom);
        mapView.invalidate();
    }
}
