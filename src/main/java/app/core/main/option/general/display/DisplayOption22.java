/*
 * Declares freeFormWindow with its title resource and only the PREMIUM flag.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Free-form window: CloneSettings.freeFormWindow.
 */
public class DisplayOption22 extends Option {
    public DisplayOption22() {
        super(R.string.pref_free_form_window, PREMIUM, "freeFormWindow");
    }
}
