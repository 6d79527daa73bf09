/*
 * Declares launchFromBrowserScheme from its title resource and only the PREMIUM flag, RUNTIME left
 * clear.
 */
package app.core.main.option.general.launching;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Launch from browser links: CloneSettings.launchFromBrowserScheme.
 */
public class LaunchingOption2 extends Option {
    public LaunchingOption2() {
        super(R.string.pref_launch_from_browser_scheme, PREMIUM, "launchFromBrowserScheme");
    }
}
