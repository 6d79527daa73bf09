/*
 * Declares dismissableDialogs from its title resource and the PREMIUM flag ORed with RUNTIME.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Dismissable dialogs: CloneSettings.dismissableDialogs.
 */
public class DisplayOption2 extends Option {
    public DisplayOption2() {
        super(R.string.pref_dismissable_dialogs, PREMIUM | RUNTIME, "dismissableDialogs");
    }
}
