/*
 * Option with the single field setClipboardDataOnStart, flagged PREMIUM and RUNTIME; it declares
 * no extra fields and no permissions.
 */
package app.core.main.option.general.automation;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Set clipboard on start: CloneSettings.setClipboardDataOnStart.
 */
public class AutomationOption4 extends Option {
    public AutomationOption4() {
        super(R.string.pref_set_clipboard_data_on_start, PREMIUM | RUNTIME, "setClipboardDataOnStart");
    }
}
