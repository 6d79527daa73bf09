/*
 * Maps addLauncherIcons to its title resource and passes just the PREMIUM flag to Option.
 */
package app.core.main.option.general.launching;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Add extra launcher icons: CloneSettings.addLauncherIcons.
 */
public class LaunchingOption3 extends Option {
    public LaunchingOption3() {
        super(R.string.pref_add_launcher_icons, PREMIUM, "addLauncherIcons");
    }
}
