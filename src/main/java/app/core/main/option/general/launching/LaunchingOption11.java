/*
 * Maps autoRemoveFromRecents to its title resource; its flags combine PREMIUM and RUNTIME with a
 * bitwise OR.
 */
package app.core.main.option.general.launching;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Remove from recents on exit: CloneSettings.autoRemoveFromRecents.
 */
public class LaunchingOption11 extends Option {
    public LaunchingOption11() {
        super(R.string.pref_auto_remove_from_recents, PREMIUM | RUNTIME, "autoRemoveFromRecents");
    }
}
