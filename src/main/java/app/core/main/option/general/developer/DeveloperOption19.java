/*
 * Configures an Option for lowMemoryMode with its title resource and both the PREMIUM and RUNTIME
 * bits in the flags.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Low memory mode: CloneSettings.lowMemoryMode.
 */
public class DeveloperOption19 extends Option {
    public DeveloperOption19() {
        super(R.string.pref_low_memory_mode, PREMIUM | RUNTIME, "lowMemoryMode");
    }
}
