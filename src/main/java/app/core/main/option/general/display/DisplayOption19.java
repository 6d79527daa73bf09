/*
 * Maps inAppFloatingKeyboard to its title resource, with the PREMIUM and RUNTIME bits both set in
 * the flags.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Floating in-app keyboard: CloneSettings.inAppFloatingKeyboard.
 */
public class DisplayOption19 extends Option {
    public DisplayOption19() {
        super(R.string.pref_in_app_floating_keyboard, PREMIUM | RUNTIME, "inAppFloatingKeyboard");
    }
}
