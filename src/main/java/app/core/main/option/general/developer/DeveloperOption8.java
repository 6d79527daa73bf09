/*
 * Registers flushLogcatBufferOnExit with its title resource and the combined PREMIUM | RUNTIME
 * flags, relying on Option for all behaviour.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Clear log buffer on exit: CloneSettings.flushLogcatBufferOnExit.
 */
public class DeveloperOption8 extends Option {
    public DeveloperOption8() {
        super(R.string.pref_flush_logcat_buffer_on_exit, PREMIUM | RUNTIME, "flushLogcatBufferOnExit");
    }
}
