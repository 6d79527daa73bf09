/*
 * Declares the shake option, with shakeAction as the main field followed by two more fields,
 * shakeActionParam and then shakeSensitivity, under the same flags.
 */
package app.core.main.option.general.navigation;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Shake action: CloneSettings.shakeAction, with shakeActionParam, shakeSensitivity.
 */
public class NavigationOption6 extends Option {
    public NavigationOption6() {
        super(R.string.pref_shake_action, PREMIUM | RUNTIME, "shakeAction");
        addField("shakeActionParam", R.string.pref_shake_action_param);
        addField("shakeSensitivity", R.string.pref_shake_sensitivity);
    }
}
