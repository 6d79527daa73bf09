/*
 * Binds openLinksWith to its label as a single-field option flagged PREMIUM and RUNTIME.
 */
package app.core.main.option.general.navigation;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Open links with: CloneSettings.openLinksWith.
 */
public class NavigationOption15 extends Option {
    public NavigationOption15() {
        super(R.string.pref_open_links_with, PREMIUM | RUNTIME, "openLinksWith");
    }
}
