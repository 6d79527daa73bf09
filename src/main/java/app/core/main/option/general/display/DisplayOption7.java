/*
 * Binds transparentNavigationBar to its title resource with PREMIUM and RUNTIME both set, adding
 * nothing beyond the constructor.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Transparent navigation bar: CloneSettings.transparentNavigationBar.
 */
public class DisplayOption7 extends Option {
    public DisplayOption7() {
        super(R.string.pref_transparent_navigation_bar, PREMIUM | RUNTIME, "transparentNavigationBar");
    }
}
