package core.external.sdk.api.maps;

/**
 * Called by the map fragment (stand-in, com.google.android.gms.maps.SupportMapFragment) once its
 * map is ready to use.
 */
public interface MapReadyCallback {
    void onMapReady(MapController map);
}
