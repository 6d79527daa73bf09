/*
 * Binds deviceLockDeviceIdentifiers to its label as a single-field option flagged PREMIUM and
 * RUNTIME, with no extra permissions.
 */
package app.core.main.option.general.launching;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Lock to specific devices: CloneSettings.deviceLockDeviceIdentifiers.
 */
public class LaunchingOption8 extends Option {
    public LaunchingOption8() {
        super(R.string.pref_device_lock_device_identifiers, PREMIUM | RUNTIME, "deviceLockDeviceIdentifiers");
    }
}
