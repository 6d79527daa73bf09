/*
 * Groups three stylus event actions in one option: penDetachedEventAction is the main field and
 * the constructor adds the inserted and button-pressed actions; the flags are PREMIUM and
 * ALL_FIELDS, without RUNTIME.
 */
package app.core.main.option.general.automation;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Stylus events: CloneSettings.penDetachedEventAction, with penInsertedEventAction, penButtonPressedEventAction.
 */
public class AutomationOption6 extends Option {
    public AutomationOption6() {
        super(R.string.pref_pen_detached_event_action, PREMIUM | ALL_FIELDS, "penDetachedEventAction");
        addField("penInsertedEventAction", R.string.pref_pen_inserted_event_action);
        addField("penButtonPressedEventAction", R.string.pref_pen_button_pressed_event_action);
    }
}
