/*
 * Registers hideNotch under its title resource with the PREMIUM and RUNTIME bits ORed together.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Hide display cutout: CloneSettings.hideNotch.
 */
public class DisplayOption12 extends Option {
    public DisplayOption12() {
        super(R.string.pref_hide_notch, PREMIUM | RUNTIME, "hideNotch");
    }
}
