/*
 * Declares the fileAccessMonitor option from its title resource, with the PREMIUM and RUNTIME bits
 * both set.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Monitor file access: CloneSettings.fileAccessMonitor.
 */
public class DeveloperOption9 extends Option {
    public DeveloperOption9() {
        super(R.string.pref_file_access_monitor, PREMIUM | RUNTIME, "fileAccessMonitor");
    }
}
