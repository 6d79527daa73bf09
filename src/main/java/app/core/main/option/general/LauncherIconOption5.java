/*
 * Option with the single field roundIconSupport and flags 0; it adds no fields and overrides
 * nothing.
 */
package app.core.main.option.general;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Round icon support: CloneSettings.roundIconSupport.
 */
public class LauncherIconOption5 extends Option {
    public LauncherIconOption5() {
        super(R.string.pref_round_icon_support, 0, "roundIconSupport");
    }
}
