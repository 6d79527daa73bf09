/*
 * Option with the single field activitiesMonitor, flagged PREMIUM and RUNTIME; it adds no fields
 * or overrides.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Monitor opened screens: CloneSettings.activitiesMonitor.
 */
public class DeveloperOption10 extends Option {
    public DeveloperOption10() {
        super(R.string.pref_activities_monitor, PREMIUM | RUNTIME, "activitiesMonitor");
    }
}
