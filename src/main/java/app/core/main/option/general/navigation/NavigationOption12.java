/*
 * Declares the option for pressing both volume keys, with volumeUpDownKeyAction as the main field
 * and volumeUpDownKeyActionParam registered after it under the same flags.
 */
package app.core.main.option.general.navigation;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Both volume keys action: CloneSettings.volumeUpDownKeyAction, with volumeUpDownKeyActionParam.
 */
public class NavigationOption12 extends Option {
    public NavigationOption12() {
        super(R.string.pref_volume_up_down_key_action, PREMIUM | RUNTIME, "volumeUpDownKeyAction");
        addField("volumeUpDownKeyActionParam", R.string.pref_volume_up_down_key_action_param);
    }
}
