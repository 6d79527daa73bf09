/*
 * Registers preventImmersiveMode under its title resource, setting both the PREMIUM and RUNTIME
 * flag bits.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Prevent full screen mode: CloneSettings.preventImmersiveMode.
 */
public class DisplayOption9 extends Option {
    public DisplayOption9() {
        super(R.string.pref_prevent_immersive_mode, PREMIUM | RUNTIME, "preventImmersiveMode");
    }
}
