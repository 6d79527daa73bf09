/*
 * Maps disableAutoFill to its title resource, setting both the PREMIUM and RUNTIME bits in the
 * flags.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Disable autofill: CloneSettings.disableAutoFill.
 */
public class DeveloperOption25 extends Option {
    public DeveloperOption25() {
        super(R.string.pref_disable_auto_fill, PREMIUM | RUNTIME, "disableAutoFill");
    }
}
