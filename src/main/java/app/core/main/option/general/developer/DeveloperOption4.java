/*
 * Declares makeTestOnly with its title resource and the PREMIUM flag alone, RUNTIME unset.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Mark as test-only: CloneSettings.makeTestOnly.
 */
public class DeveloperOption4 extends Option {
    public DeveloperOption4() {
        super(R.string.pref_make_test_only, PREMIUM, "makeTestOnly");
    }
}
