/*
 * Binds backAlwaysFinishes to its label as a single-field option flagged PREMIUM and RUNTIME.
 */
package app.core.main.option.general.navigation;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Back always closes screen: CloneSettings.backAlwaysFinishes.
 */
public class NavigationOption2 extends Option {
    public NavigationOption2() {
        super(R.string.pref_back_always_finishes, PREMIUM | RUNTIME, "backAlwaysFinishes");
    }
}
