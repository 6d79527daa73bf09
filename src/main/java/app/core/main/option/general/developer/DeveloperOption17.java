/*
 * Maps requestAllPermissions to its title resource; the flags argument combines PREMIUM and
 * RUNTIME with a bitwise OR, so both bits are set.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Request all permissions: CloneSettings.requestAllPermissions.
 */
public class DeveloperOption17 extends Option {
    public DeveloperOption17() {
        super(R.string.pref_request_all_permissions, PREMIUM | RUNTIME, "requestAllPermissions");
    }
}
