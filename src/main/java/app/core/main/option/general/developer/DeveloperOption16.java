/*
 * Registers the customPermissions field with Option under its title resource, with PREMIUM as the
 * sole flag and no overrides.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Add custom permissions: CloneSettings.customPermissions.
 */
public class DeveloperOption16 extends Option {
    public DeveloperOption16() {
        super(R.string.pref_custom_permissions, PREMIUM, "customPermissions");
    }
}
