/*
 * Option with the single field autoPressButtons, flagged PREMIUM and RUNTIME, with no extra fields
 * or permissions.
 */
package app.core.main.option.general.automation;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Press buttons automatically: CloneSettings.autoPressButtons.
 */
public class AutomationOption5 extends Option {
    public AutomationOption5() {
        super(R.string.pref_auto_press_buttons, PREMIUM | RUNTIME, "autoPressButtons");
    }
}
