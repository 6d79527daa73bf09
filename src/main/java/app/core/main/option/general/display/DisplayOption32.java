/*
 * Maps allowTextSelection to its title resource, with the PREMIUM and RUNTIME bits ORed into the
 * flags.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Allow text selection: CloneSettings.allowTextSelection.
 */
public class DisplayOption32 extends Option {
    public DisplayOption32() {
        super(R.string.pref_allow_text_selection, PREMIUM | RUNTIME, "allowTextSelection");
    }
}
