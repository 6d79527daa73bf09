/*
 * Declares the Wi-Fi state option, with wifiState as the main field and restoreWifiStateOnExit as
 * a second field, and reports the two Wi-Fi permissions it needs.
 */
package app.core.main.option.general.networking;

import android.Manifest;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

import java.util.Arrays;
import java.util.Collection;

/**
 * Set Wi-Fi on start: CloneSettings.wifiState, with restoreWifiStateOnExit.
 */
public class NetworkingOption5 extends Option {
    public NetworkingOption5() {
        super(R.string.pref_wifi_state, PREMIUM | RUNTIME, "wifiState");
        addField("restoreWifiStateOnExit", R.string.pref_restore_wifi_state_on_exit);
    }

    /**
     * Arrays.asList gives a fixed-size list of both permissions, the one to read Wi-Fi state and
     * the one to change it, in that order.
     */
    @Override
    public Collection<String> getPermissions() {
        return Arrays.asList(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
    }
}
