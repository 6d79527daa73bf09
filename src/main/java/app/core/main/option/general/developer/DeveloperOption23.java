/*
 * Binds disableActivityTransitions to its title resource with PREMIUM | RUNTIME as flags, relying
 * entirely on Option for behaviour.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Disable screen transitions: CloneSettings.disableActivityTransitions.
 */
public class DeveloperOption23 extends Option {
    public DeveloperOption23() {
        super(R.string.pref_disable_activity_transitions, PREMIUM | RUNTIME, "disableActivityTransitions");
    }
}
