/*
 * Lets the user choose a map position and returns it to the caller. The map opens on the LatLng
 * passed in the "lat_lng" extra. Without one, it opens on the device's last known location once
 * the location-permission helper runs the given code. The OK toolbar action returns the camera
 * centre in the same "lat_lng" extra with RESULT_OK.
 */
package com.ralralor.appclones.activity;

import app.base.core.util.Logger;
import app.core.main.ui.ThemeHelper;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class PlacePickerActivity extends AppCompatActivity implements OnMapReadyCallback {
    public static final String TAG = PlacePickerActivity.class.getSimpleName();

    /**
     * Null until onMapReady runs. The OK handler and the location callback both read it.
     */
    public GoogleMap mMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.ralralor.appclones.R.layout.activity_place_picker);

        Toolbar toolbar = findViewById(com.ralralor.appclones.R.id.toolbar);
        toolbar.setTitle(com.ralralor.appclones.R.string.place_picker);

        // The toolbar is not installed as the action bar, so its menu is inflated into it and
        // handled by the listener below.
        getMenuInflater().inflate(com.ralralor.appclones.R.menu.menu_place_picker, toolbar.getMenu());

        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == com.ralralor.appclones.R.id.action_ok) {
                // The chosen place is the centre of the map, not a tapped marker; mMap is null
                // until onMapReady runs, and till then the tap does nothing.
                if (mMap == null) {
                    return true;
                }
                LatLng latLng = mMap.getCameraPosition().target;

                Logger.debug(TAG, "onMenuItemClick; latLng: " + latLng);

                Intent data = new Intent();
                data.putExtra("lat_lng", latLng);
                setResult(RESULT_OK, data);

                finish();
                return true;
            }
            // Any other menu item is reported as unhandled.
            return false;
        });

        // Back navigation sets no result, so the caller gets the default cancelled result and no
        // position.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(com.ralralor.appclones.R.id.map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // The same key is used for input and output, so a caller can reopen the picker at its
        // previous pick.
        LatLng latLng = getIntent().getParcelableExtra("lat_lng");

        if (latLng != null) {
            // Zoom 15 is used both for a passed position and for the device location.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0f));

        } else {
            // If no provider has a fix, getCurrentLocation returns null and the camera stays at
            // the map's default position.
            ThemeHelper.runWithLocationPermission(this, () -> {
                try {
                    LatLng location = getCurrentLocation();
                    if (location != null) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15.0f));
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            });
        }
    }

    /**
     * Lint's permission check is suppressed; in the shown code this method is called only from the
     * callback given to runWithLocationPermission.
     */
    @SuppressLint("MissingPermission")
    public final LatLng getCurrentLocation() {
        LatLng latLng = null;

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only enabled providers are listed, and each is asked only for its cached fix, with no
        // new request.
        List<String> providers = locationManager.getProviders(true);

        // The list is walked from its end, and the first non-null fix wins. Example: for providers
        // [A, B], B's fix is used if present, otherwise A's; with none, null is returned.
        for (int i = providers.size() - 1; i >= 0; i--) {
            try {
                Location location = locationManager.getLastKnownLocation(providers.get(i));
                Logger.debug(TAG, "getLocation; location: " + location);

                if (location != null) {
                    double lat = location.getLatitude();
                    double lon = location.getLongitude();
                    latLng = new LatLng(lat, lon);
                    break;
                }
            } catch (Exception e) {
                // A provider that throws is logged and skipped, so the loop goes on to the next
                // one.
                Logger.error(TAG, e);
            }
        }

        return latLng;
    }
}
