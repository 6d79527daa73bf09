/*
 * Configures the logcatViewer option with its title resource and both PREMIUM and RUNTIME set in
 * the flags.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Built-in log viewer: CloneSettings.logcatViewer.
 */
public class DeveloperOption6 extends Option {
    public DeveloperOption6() {
        super(R.string.pref_logcat_viewer, PREMIUM | RUNTIME, "logcatViewer");
    }
}
