/*
 * Binds disableWakeLocks to its title resource, with the PREMIUM and RUNTIME flags ORed together.
 */
package app.core.main.option.general.launching;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Disable wake locks: CloneSettings.disableWakeLocks.
 */
public class LaunchingOption19 extends Option {
    public LaunchingOption19() {
        super(R.string.pref_disable_wake_locks, PREMIUM | RUNTIME, "disableWakeLocks");
    }
}
