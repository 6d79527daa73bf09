/*
 * Binds disableClearTextNetworking to its label under PREMIUM alone, without the RUNTIME flag most
 * other options set.
 */
package app.core.main.option.general.networking;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Block unencrypted traffic: CloneSettings.disableClearTextNetworking.
 */
public class NetworkingOption7 extends Option {
    public NetworkingOption7() {
        super(R.string.pref_disable_clear_text_networking, PREMIUM, "disableClearTextNetworking");
    }
}
