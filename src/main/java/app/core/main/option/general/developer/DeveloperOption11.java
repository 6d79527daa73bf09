/*
 * Option with the single field logGetPackageName, flagged PREMIUM and RUNTIME; it adds no fields
 * or overrides.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Log package name lookups: CloneSettings.logGetPackageName.
 */
public class DeveloperOption11 extends Option {
    public DeveloperOption11() {
        super(R.string.pref_log_get_package_name, PREMIUM | RUNTIME, "logGetPackageName");
    }
}
