/*
 * Maps showOnLockScreen to its title resource with both PREMIUM and RUNTIME set in the flags.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Show on lock screen: CloneSettings.showOnLockScreen.
 */
public class DisplayOption26 extends Option {
    public DisplayOption26() {
        super(R.string.pref_show_on_lock_screen, PREMIUM | RUNTIME, "showOnLockScreen");
    }
}
