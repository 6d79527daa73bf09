/*
 * Declares disableHardwareAcceleration with its title resource and just the PREMIUM flag, so the
 * RUNTIME bit stays unset here.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Disable hardware acceleration: CloneSettings.disableHardwareAcceleration.
 */
public class DisplayOption15 extends Option {
    public DisplayOption15() {
        super(R.string.pref_disable_hardware_acceleration, PREMIUM, "disableHardwareAcceleration");
    }
}
