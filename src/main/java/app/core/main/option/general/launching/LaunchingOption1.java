/*
 * Binds removeLauncherIcon to its title resource and passes only the PREMIUM flag to Option.
 */
package app.core.main.option.general.launching;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Remove launcher icon: CloneSettings.removeLauncherIcon.
 */
public class LaunchingOption1 extends Option {
    public LaunchingOption1() {
        super(R.string.pref_remove_launcher_icon, PREMIUM, "removeLauncherIcon");
    }
}
