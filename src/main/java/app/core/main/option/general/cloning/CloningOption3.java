/*
 * Option with the single field localActivities and flags 0, marked with CompatibilityWarning; it
 * adds no fields or overrides.
 */
package app.core.main.option.general.cloning;

import app.core.main.option.api.CompatibilityWarning;
import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Local activities: CloneSettings.localActivities.
 */
@CompatibilityWarning
public class CloningOption3 extends Option {
    public CloningOption3() {
        super(R.string.pref_local_activities, 0, "localActivities");
    }
}
