/*
 * Option with the single field badge and flags 0, with no overrides of Option's behaviour.
 */
package app.core.main.option.general;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Add badge to icon: CloneSettings.badge.
 */
public class LauncherIconOption4 extends Option {
    public LauncherIconOption4() {
        super(R.string.pref_badge, 0, "badge");
    }
}
