/*
 * Binds popupBlocker to its title resource and sets both the PREMIUM and RUNTIME flag bits.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Block pop-ups: CloneSettings.popupBlocker.
 */
public class DisplayOption1 extends Option {
    public DisplayOption1() {
        super(R.string.pref_popup_blocker, PREMIUM | RUNTIME, "popupBlocker");
    }
}
