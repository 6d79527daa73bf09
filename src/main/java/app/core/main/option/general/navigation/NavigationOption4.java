/*
 * Declares the long-press back option, with longPressBackAction as the main field and
 * longPressBackActionParam registered after it as a second field under the same flags.
 */
package app.core.main.option.general.navigation;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Long-press back action: CloneSettings.longPressBackAction, with longPressBackActionParam.
 */
public class NavigationOption4 extends Option {
    public NavigationOption4() {
        super(R.string.pref_long_press_back_action, PREMIUM | RUNTIME, "longPressBackAction");
        addField("longPressBackActionParam", R.string.pref_long_press_back_action_param);
    }
}
