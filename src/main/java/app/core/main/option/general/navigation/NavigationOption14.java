/*
 * Binds disableHapticFeedback to its label as a single-field option flagged PREMIUM and RUNTIME.
 */
package app.core.main.option.general.navigation;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Disable touch vibration: CloneSettings.disableHapticFeedback.
 */
public class NavigationOption14 extends Option {
    public NavigationOption14() {
        super(R.string.pref_disable_haptic_feedback, PREMIUM | RUNTIME, "disableHapticFeedback");
    }
}
