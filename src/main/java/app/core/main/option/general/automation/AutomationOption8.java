/*
 * Option whose main field is powerConnectedEventAction; the constructor adds the disconnected
 * action and powerEventsDockUndockEvents as further fields, and the flags are PREMIUM and
 * ALL_FIELDS, without RUNTIME.
 */
package app.core.main.option.general.automation;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Charger events: CloneSettings.powerConnectedEventAction, with powerDisconnectedEventAction, powerEventsDockUndockEvents.
 */
public class AutomationOption8 extends Option {
    public AutomationOption8() {
        super(R.string.pref_power_connected_event_action, PREMIUM | ALL_FIELDS, "powerConnectedEventAction");
        addField("powerDisconnectedEventAction", R.string.pref_power_disconnected_event_action);
        addField("powerEventsDockUndockEvents", R.string.pref_power_events_dock_undock_events);
    }
}
