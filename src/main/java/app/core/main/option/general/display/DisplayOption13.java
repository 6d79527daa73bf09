/*
 * Configures the densityDpiScale option from its title resource, setting both PREMIUM and RUNTIME
 * in the flags.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Display size scale: CloneSettings.densityDpiScale.
 */
public class DisplayOption13 extends Option {
    public DisplayOption13() {
        super(R.string.pref_density_dpi_scale, PREMIUM | RUNTIME, "densityDpiScale");
    }
}
