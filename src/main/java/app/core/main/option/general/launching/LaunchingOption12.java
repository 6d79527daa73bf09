/*
 * Registers documentLaunchMode under its title resource with just the PREMIUM flag, leaving
 * RUNTIME unset.
 */
package app.core.main.option.general.launching;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Separate recents entries: CloneSettings.documentLaunchMode.
 */
public class LaunchingOption12 extends Option {
    public LaunchingOption12() {
        super(R.string.pref_document_launch_mode, PREMIUM, "documentLaunchMode");
    }
}
