/*
 * Declares the Bluetooth state option, with bluetoothState as the main field and
 * restoreBluetoothStateOnExit as a second field, and reports the two Bluetooth permissions it
 * needs.
 */
package app.core.main.option.general.networking;

import android.Manifest;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

import java.util.Arrays;
import java.util.Collection;

/**
 * Set Bluetooth on start: CloneSettings.bluetoothState, with restoreBluetoothStateOnExit.
 */
public class NetworkingOption6 extends Option {
    public NetworkingOption6() {
        super(R.string.pref_bluetooth_state, PREMIUM | RUNTIME, "bluetoothState");
        addField("restoreBluetoothStateOnExit", R.string.pref_restore_bluetooth_state_on_exit);
    }

    /**
     * Arrays.asList gives a fixed-size list of BLUETOOTH and BLUETOOTH_ADMIN in that order;
     * callers cannot add to it or remove from it.
     */
    @Override
    public Collection<String> getPermissions() {
        return Arrays.asList(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
    }
}
