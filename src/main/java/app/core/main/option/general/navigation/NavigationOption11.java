/*
 * Declares the volume-down key option, with volumeDownKeyAction as the main field and
 * volumeDownKeyActionParam registered after it as a second field under the same flags.
 */
package app.core.main.option.general.navigation;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Volume down key action: CloneSettings.volumeDownKeyAction, with volumeDownKeyActionParam.
 */
public class NavigationOption11 extends Option {
    public NavigationOption11() {
        super(R.string.pref_volume_down_key_action, PREMIUM | RUNTIME, "volumeDownKeyAction");
        addField("volumeDownKeyActionParam", R.string.pref_volume_down_key_action_param);
    }
}
