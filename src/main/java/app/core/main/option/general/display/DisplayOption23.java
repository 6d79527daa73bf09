/*
 * Binds largerAspectRatios to its title resource with PREMIUM as the sole flag, RUNTIME unset.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Larger aspect ratios: CloneSettings.largerAspectRatios.
 */
public class DisplayOption23 extends Option {
    public DisplayOption23() {
        super(R.string.pref_larger_aspect_ratios, PREMIUM, "largerAspectRatios");
    }
}
