/*
 * Sets up the noRelayoutOnRotation option from its title resource and the PREMIUM flag, without
 * the RUNTIME bit.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * No relayout on rotation: CloneSettings.noRelayoutOnRotation.
 */
public class DeveloperOption22 extends Option {
    public DeveloperOption22() {
        super(R.string.pref_no_relayout_on_rotation, PREMIUM, "noRelayoutOnRotation");
    }
}
