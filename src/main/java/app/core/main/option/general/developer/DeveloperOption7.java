/*
 * Ties disableLogcatLogging to its title resource; flags are PREMIUM ORed with RUNTIME, and no
 * method is overridden.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Disable system logging: CloneSettings.disableLogcatLogging.
 */
public class DeveloperOption7 extends Option {
    public DeveloperOption7() {
        super(R.string.pref_disable_logcat_logging, PREMIUM | RUNTIME, "disableLogcatLogging");
    }
}
