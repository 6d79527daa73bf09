/*
 * Registers keepScreenOn with its title resource and the PREMIUM | RUNTIME flags.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Keep screen on: CloneSettings.keepScreenOn.
 */
public class DisplayOption18 extends Option {
    public DisplayOption18() {
        super(R.string.pref_keep_screen_on, PREMIUM | RUNTIME, "keepScreenOn");
    }
}
