/*
 * Declares screenTextReplacements from its title resource and the PREMIUM | RUNTIME flags, adding
 * no overrides.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Replace text on screen: CloneSettings.screenTextReplacements.
 */
public class DisplayOption27 extends Option {
    public DisplayOption27() {
        super(R.string.pref_screen_text_replacements, PREMIUM | RUNTIME, "screenTextReplacements");
    }
}
