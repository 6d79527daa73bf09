/*
 * Binds confirmExit to its label as a single-field option flagged PREMIUM and RUNTIME.
 */
package app.core.main.option.general.navigation;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Confirm before exiting: CloneSettings.confirmExit.
 */
public class NavigationOption5 extends Option {
    public NavigationOption5() {
        super(R.string.pref_confirm_exit, PREMIUM | RUNTIME, "confirmExit");
    }
}
