/*
 * Declares statusBarColor from its title resource and the combined PREMIUM | RUNTIME flags.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Status bar color: CloneSettings.statusBarColor.
 */
public class DisplayOption4 extends Option {
    public DisplayOption4() {
        super(R.string.pref_status_bar_color, PREMIUM | RUNTIME, "statusBarColor");
    }
}
