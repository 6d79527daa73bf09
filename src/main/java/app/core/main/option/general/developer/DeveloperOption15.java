/*
 * Binds the removePermissions field to its title resource and passes only the PREMIUM flag to the
 * Option constructor.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Remove permissions: CloneSettings.removePermissions.
 */
public class DeveloperOption15 extends Option {
    public DeveloperOption15() {
        super(R.string.pref_remove_permissions, PREMIUM, "removePermissions");
    }
}
