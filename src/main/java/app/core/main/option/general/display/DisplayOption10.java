/*
 * Maps allowDarkMode to its title resource with PREMIUM | RUNTIME flags and no further setup.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Allow dark mode: CloneSettings.allowDarkMode.
 */
public class DisplayOption10 extends Option {
    public DisplayOption10() {
        super(R.string.pref_allow_dark_mode, PREMIUM | RUNTIME, "allowDarkMode");
    }
}
