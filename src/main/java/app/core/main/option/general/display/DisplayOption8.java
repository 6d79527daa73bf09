/*
 * Declares immersiveMode with PREMIUM | RUNTIME flags and attaches immersiveModeIgnoreNotch as an
 * extra field with its own title resource.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Full screen mode: CloneSettings.immersiveMode, with immersiveModeIgnoreNotch.
 */
public class DisplayOption8 extends Option {
    public DisplayOption8() {
        super(R.string.pref_immersive_mode, PREMIUM | RUNTIME, "immersiveMode");
        addField("immersiveModeIgnoreNotch", R.string.pref_immersive_mode_ignore_notch);
    }
}
