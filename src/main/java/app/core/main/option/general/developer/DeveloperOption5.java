/*
 * Binds the field named in the call below to its title resource, passing only the PREMIUM flag to
 * Option.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Remote inspection bridge: CloneSettings.stethoSupport.
 */
public class DeveloperOption5 extends Option {
    public DeveloperOption5() {
        super(R.string.pref_stetho_support, PREMIUM, "stethoSupport");
    }
}
