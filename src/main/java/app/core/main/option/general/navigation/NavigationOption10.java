/*
 * Declares the volume-up key option, with volumeUpKeyAction as the main field and
 * volumeUpKeyActionParam registered after it as a second field under the same flags.
 */
package app.core.main.option.general.navigation;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Volume up key action: CloneSettings.volumeUpKeyAction, with volumeUpKeyActionParam.
 */
public class NavigationOption10 extends Option {
    public NavigationOption10() {
        super(R.string.pref_volume_up_key_action, PREMIUM | RUNTIME, "volumeUpKeyAction");
        addField("volumeUpKeyActionParam", R.string.pref_volume_up_key_action_param);
    }
}
