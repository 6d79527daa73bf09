/*
 * Declares excludeFromRecents with its title resource and PREMIUM as the sole flag.
 */
package app.core.main.option.general.launching;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Hide from recent apps: CloneSettings.excludeFromRecents.
 */
public class LaunchingOption10 extends Option {
    public LaunchingOption10() {
        super(R.string.pref_exclude_from_recents, PREMIUM, "excludeFromRecents");
    }
}
