/*
 * Declares disableUsbHostModeEvents from its title resource, passing PREMIUM as the sole flag.
 */
package app.core.main.option.general.launching;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Ignore USB device events: CloneSettings.disableUsbHostModeEvents.
 */
public class LaunchingOption25 extends Option {
    public LaunchingOption25() {
        super(R.string.pref_disable_usb_host_mode_events, PREMIUM, "disableUsbHostModeEvents");
    }
}
