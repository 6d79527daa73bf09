/*
 * Configures launchQuickSettingsTile with its title resource and the PREMIUM flag, without the
 * RUNTIME bit.
 */
package app.core.main.option.general.launching;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Quick settings launch tile: CloneSettings.launchQuickSettingsTile.
 */
public class LaunchingOption15 extends Option {
    public LaunchingOption15() {
        super(R.string.pref_launch_quick_settings_tile, PREMIUM, "launchQuickSettingsTile");
    }
}
