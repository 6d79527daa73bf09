/*
 * Option with the single field safeMode, flagged PREMIUM only, without RUNTIME.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Safe mode: CloneSettings.safeMode.
 */
public class DeveloperOption13 extends Option {
    public DeveloperOption13() {
        super(R.string.pref_safe_mode, PREMIUM, "safeMode");
    }
}
