/*
 * Declares makeAssistApp from its title resource and only the PREMIUM flag.
 */
package app.core.main.option.general.launching;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Use as assistant app: CloneSettings.makeAssistApp.
 */
public class LaunchingOption13 extends Option {
    public LaunchingOption13() {
        super(R.string.pref_make_assist_app, PREMIUM, "makeAssistApp");
    }
}
