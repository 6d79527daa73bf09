/*
 * Registers changeDefaultFont with its title resource and both PREMIUM and RUNTIME flag bits.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Change default font: CloneSettings.changeDefaultFont.
 */
public class DisplayOption3 extends Option {
    public DisplayOption3() {
        super(R.string.pref_change_default_font, PREMIUM | RUNTIME, "changeDefaultFont");
    }
}
