/*
 * Passes the field name given below, its title resource and only the PREMIUM flag to Option;
 * nothing is overridden here.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Vendor services workaround: CloneSettings.googlePlayServicesWorkaround.
 */
public class DeveloperOption21 extends Option {
    public DeveloperOption21() {
        super(R.string.pref_google_play_services_workaround, PREMIUM, "googlePlayServicesWorkaround");
    }
}
