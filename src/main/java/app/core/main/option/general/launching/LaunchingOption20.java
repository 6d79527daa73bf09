/*
 * Maps blockActivitiesNames to its title resource and sets both the PREMIUM and RUNTIME flag bits.
 */
package app.core.main.option.general.launching;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Block selected screens: CloneSettings.blockActivitiesNames.
 */
public class LaunchingOption20 extends Option {
    public LaunchingOption20() {
        super(R.string.pref_block_activities_names, PREMIUM | RUNTIME, "blockActivitiesNames");
    }
}
