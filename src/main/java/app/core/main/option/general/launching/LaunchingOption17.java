/*
 * Registers noBackgroundServices with its title resource and both the PREMIUM and RUNTIME bits
 * set.
 */
package app.core.main.option.general.launching;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Block background services: CloneSettings.noBackgroundServices.
 */
public class LaunchingOption17 extends Option {
    public LaunchingOption17() {
        super(R.string.pref_no_background_services, PREMIUM | RUNTIME, "noBackgroundServices");
    }
}
