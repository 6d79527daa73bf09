/*
 * Option with the single field hideFromClonedApps and flags 0; it adds no fields and overrides
 * nothing.
 */
package app.core.main.option.general.cloning;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Hide from cloned apps list: CloneSettings.hideFromClonedApps.
 */
public class CloningOption10 extends Option {
    public CloningOption10() {
        super(R.string.pref_hide_from_cloned_apps, 0, "hideFromClonedApps");
    }
}
