/*
 * Sets up toolbarColor with both PREMIUM and RUNTIME, then adds toolbarColorUseStatusBarColor as a
 * second titled field.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Toolbar color: CloneSettings.toolbarColor, with toolbarColorUseStatusBarColor.
 */
public class DisplayOption6 extends Option {
    public DisplayOption6() {
        super(R.string.pref_toolbar_color, PREMIUM | RUNTIME, "toolbarColor");
        addField("toolbarColorUseStatusBarColor", R.string.pref_toolbar_color_use_status_bar_color);
    }
}
