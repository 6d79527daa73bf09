/*
 * Ties disablePermissionPrompts to its title resource and passes PREMIUM | RUNTIME, so this option
 * carries both flag bits and adds no behaviour.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Suppress permission prompts: CloneSettings.disablePermissionPrompts.
 */
public class DeveloperOption18 extends Option {
    public DeveloperOption18() {
        super(R.string.pref_disable_permission_prompts, PREMIUM | RUNTIME, "disablePermissionPrompts");
    }
}
