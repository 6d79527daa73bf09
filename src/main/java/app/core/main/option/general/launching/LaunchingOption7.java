/*
 * Declares the usage-period option as two fields: appValidFrom is the main field and appValidUntil
 * is added after it, with ALL_FIELDS set alongside PREMIUM and RUNTIME.
 */
package app.core.main.option.general.launching;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Limit usage period: CloneSettings.appValidFrom, with appValidUntil.
 */
public class LaunchingOption7 extends Option {
    public LaunchingOption7() {
        super(R.string.pref_app_valid_from, PREMIUM | RUNTIME | ALL_FIELDS, "appValidFrom");
        addField("appValidUntil", R.string.pref_app_valid_until);
    }
}
