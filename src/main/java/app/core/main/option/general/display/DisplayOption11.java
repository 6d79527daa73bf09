/*
 * Declares wideColorGamut with its title resource and only the PREMIUM flag, RUNTIME left clear.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Wide color gamut: CloneSettings.wideColorGamut.
 */
public class DisplayOption11 extends Option {
    public DisplayOption11() {
        super(R.string.pref_wide_color_gamut, PREMIUM, "wideColorGamut");
    }
}
