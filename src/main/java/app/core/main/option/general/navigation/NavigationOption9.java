/*
 * Binds palmRejectionWidthPercentage to its label as a single-field option flagged PREMIUM and
 * RUNTIME, with no permissions.
 */
package app.core.main.option.general.navigation;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Palm rejection edge width: CloneSettings.palmRejectionWidthPercentage.
 */
public class NavigationOption9 extends Option {
    public NavigationOption9() {
        super(R.string.pref_palm_rejection_width_percentage, PREMIUM | RUNTIME, "palmRejectionWidthPercentage");
    }
}
