/*
 * Binds disableNestedScrolling to its label as a single-field option flagged PREMIUM and RUNTIME,
 * with no permissions.
 */
package app.core.main.option.general.navigation;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Disable nested scrolling: CloneSettings.disableNestedScrolling.
 */
public class NavigationOption13 extends Option {
    public NavigationOption13() {
        super(R.string.pref_disable_nested_scrolling, PREMIUM | RUNTIME, "disableNestedScrolling");
    }
}
