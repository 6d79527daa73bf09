/*
 * Binds disableConnectivityChangeEvents to its title resource and passes PREMIUM alone, with no
 * RUNTIME bit and no overrides.
 */
package app.core.main.option.general.launching;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Ignore connectivity change events: CloneSettings.disableConnectivityChangeEvents.
 */
public class LaunchingOption23 extends Option {
    public LaunchingOption23() {
        super(R.string.pref_disable_connectivity_change_events, PREMIUM, "disableConnectivityChangeEvents");
    }
}
