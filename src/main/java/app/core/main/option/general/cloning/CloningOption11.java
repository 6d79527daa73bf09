/*
 * Option with the single field disableAppDefaults and flags 0; it adds no fields and overrides
 * nothing.
 */
package app.core.main.option.general.cloning;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Disable app defaults: CloneSettings.disableAppDefaults.
 */
public class CloningOption11 extends Option {
    public CloningOption11() {
        super(R.string.pref_disable_app_defaults, 0, "disableAppDefaults");
    }
}
