/*
 * Binds fontScale to its title resource and passes PREMIUM | RUNTIME as the flags.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Text size scale: CloneSettings.fontScale.
 */
public class DisplayOption14 extends Option {
    public DisplayOption14() {
        super(R.string.pref_font_scale, PREMIUM | RUNTIME, "fontScale");
    }
}
