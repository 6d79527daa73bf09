/*
 * Sets up showOnSecondaryDisplay, flagged PREMIUM without RUNTIME, and attaches
 * showOnSecondaryDisplayActivitiesNames as a second field with its own title resource.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Show on second display: CloneSettings.showOnSecondaryDisplay, with showOnSecondaryDisplayActivitiesNames.
 */
public class DisplayOption31 extends Option {
    public DisplayOption31() {
        super(R.string.pref_show_on_secondary_display, PREMIUM, "showOnSecondaryDisplay");
        addField("showOnSecondaryDisplayActivitiesNames", R.string.pref_show_on_secondary_display_activities_names);
    }
}
