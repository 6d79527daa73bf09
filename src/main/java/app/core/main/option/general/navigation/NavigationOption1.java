/*
 * Binds pressBackAgainToExit to its label as a single-field option flagged PREMIUM and RUNTIME.
 */
package app.core.main.option.general.navigation;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Press back twice to exit: CloneSettings.pressBackAgainToExit.
 */
public class NavigationOption1 extends Option {
    public NavigationOption1() {
        super(R.string.pref_press_back_again_to_exit, PREMIUM | RUNTIME, "pressBackAgainToExit");
    }
}
