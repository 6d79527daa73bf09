/*
 * Declares the makeDebuggable option with its title resource and the PREMIUM flag, leaving the
 * RUNTIME bit clear.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Make app debuggable: CloneSettings.makeDebuggable.
 */
public class DeveloperOption2 extends Option {
    public DeveloperOption2() {
        super(R.string.pref_make_debuggable, PREMIUM, "makeDebuggable");
    }
}
