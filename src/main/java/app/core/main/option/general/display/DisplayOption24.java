/*
 * Registers keyboardAdjust under its title resource, passing only the PREMIUM flag to Option.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Keyboard layout adjustment: CloneSettings.keyboardAdjust.
 */
public class DisplayOption24 extends Option {
    public DisplayOption24() {
        super(R.string.pref_keyboard_adjust, PREMIUM, "keyboardAdjust");
    }
}
