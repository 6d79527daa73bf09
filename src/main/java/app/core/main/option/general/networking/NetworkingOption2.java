/*
 * Binds disableBackgroundNetworking to its label as a single-field option flagged PREMIUM and
 * RUNTIME.
 */
package app.core.main.option.general.networking;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Disable background networking: CloneSettings.disableBackgroundNetworking.
 */
public class NetworkingOption2 extends Option {
    public NetworkingOption2() {
        super(R.string.pref_disable_background_networking, PREMIUM | RUNTIME, "disableBackgroundNetworking");
    }
}
