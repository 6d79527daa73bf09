/*
 * Declares the disableAccessibilityServices option: its title resource, the PREMIUM and RUNTIME
 * bits ORed together, and the field name string.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Disable accessibility services: CloneSettings.disableAccessibilityServices.
 */
public class DeveloperOption24 extends Option {
    public DeveloperOption24() {
        super(R.string.pref_disable_accessibility_services, PREMIUM | RUNTIME, "disableAccessibilityServices");
    }
}
