package com.google.android.gms.maps;

/**
 * Stand-in for the Maps SDK's OnMapReadyCallback: called by the map fragment once its map is
 * ready to use.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
