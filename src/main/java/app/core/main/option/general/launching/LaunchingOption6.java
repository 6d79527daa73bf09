/*
 * Binds the removeLauncherIconShortcuts setting to its label as a single-field option flagged only
 * PREMIUM, without RUNTIME, and with no permissions.
 */
package app.core.main.option.general.launching;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Remove app shortcuts: CloneSettings.removeLauncherIconShortcuts.
 */
public class LaunchingOption6 extends Option {
    public LaunchingOption6() {
        super(R.string.pref_remove_launcher_icon_shortcuts, PREMIUM, "removeLauncherIconShortcuts");
    }
}
