/*
 * Configures navigationBarColor with PREMIUM | RUNTIME and registers
 * navigationBarColorUseStatusBarColor as an extra field, titled by its own string resource.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Navigation bar color: CloneSettings.navigationBarColor, with navigationBarColorUseStatusBarColor.
 */
public class DisplayOption5 extends Option {
    public DisplayOption5() {
        super(R.string.pref_navigation_bar_color, PREMIUM | RUNTIME, "navigationBarColor");
        addField("navigationBarColorUseStatusBarColor", R.string.pref_navigation_bar_color_use_status_bar_color);
    }
}
