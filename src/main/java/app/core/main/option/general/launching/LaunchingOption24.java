/*
 * Registers disableUsbAccessoryModeEvents under its title resource with only the PREMIUM flag,
 * RUNTIME unset.
 */
package app.core.main.option.general.launching;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Ignore USB accessory events: CloneSettings.disableUsbAccessoryModeEvents.
 */
public class LaunchingOption24 extends Option {
    public LaunchingOption24() {
        super(R.string.pref_disable_usb_accessory_mode_events, PREMIUM, "disableUsbAccessoryModeEvents");
    }
}
