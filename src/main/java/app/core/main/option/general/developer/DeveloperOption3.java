/*
 * Registers waitForDebugger with its title resource and the PREMIUM | RUNTIME flags, adding
 * nothing beyond the base constructor call.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Wait for debugger: CloneSettings.waitForDebugger.
 */
public class DeveloperOption3 extends Option {
    public DeveloperOption3() {
        super(R.string.pref_wait_for_debugger, PREMIUM | RUNTIME, "waitForDebugger");
    }
}
