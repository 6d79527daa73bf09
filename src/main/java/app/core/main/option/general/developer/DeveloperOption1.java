/*
 * Option with the single field debugUtils, flagged PREMIUM and RUNTIME, with no extra fields.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Debugging tools: CloneSettings.debugUtils.
 */
public class DeveloperOption1 extends Option {
    public DeveloperOption1() {
        super(R.string.pref_debug_utils, PREMIUM | RUNTIME, "debugUtils");
    }
}
