/*
 * Option whose main field is headphonesPluggedEventAction, plus headphonesUnpluggedEventAction as
 * a second field; the flags are PREMIUM and ALL_FIELDS, without RUNTIME.
 */
package app.core.main.option.general.automation;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Headphone events: CloneSettings.headphonesPluggedEventAction, with headphonesUnpluggedEventAction.
 */
public class AutomationOption7 extends Option {
    public AutomationOption7() {
        super(R.string.pref_headphones_plugged_event_action, PREMIUM | ALL_FIELDS, "headphonesPluggedEventAction");
        addField("headphonesUnpluggedEventAction", R.string.pref_headphones_unplugged_event_action);
    }
}
