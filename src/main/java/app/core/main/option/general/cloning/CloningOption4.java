/*
 * Option with the single field localBroadcastsServices and flags 0, marked with the
 * CompatibilityWarning annotation; it overrides nothing from Option.
 */
package app.core.main.option.general.cloning;

import app.core.main.option.api.CompatibilityWarning;
import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Local broadcasts and services: CloneSettings.localBroadcastsServices.
 */
@CompatibilityWarning
public class CloningOption4 extends Option {
    public CloningOption4() {
        super(R.string.pref_local_broadcasts_services, 0, "localBroadcastsServices");
    }
}
