/*
 * Binds viewModifications to its title resource, setting both the PREMIUM and RUNTIME bits.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Modify screen elements: CloneSettings.viewModifications.
 */
public class DisplayOption28 extends Option {
    public DisplayOption28() {
        super(R.string.pref_view_modifications, PREMIUM | RUNTIME, "viewModifications");
    }
}
