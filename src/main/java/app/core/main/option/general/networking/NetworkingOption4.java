/*
 * Declares the disable-all-networking option, with disableAllNetworking as the main field and two
 * delay fields registered after it, disableAllNetworkingDisableDelay and then
 * disableAllNetworkingEnableDelay, under PREMIUM and RUNTIME.
 */
package app.core.main.option.general.networking;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Disable all networking: CloneSettings.disableAllNetworking, with disableAllNetworkingDisableDelay, disableAllNetworkingEnableDelay.
 */
public class NetworkingOption4 extends Option {
    public NetworkingOption4() {
        super(R.string.pref_disable_all_networking, PREMIUM | RUNTIME, "disableAllNetworking");
        addField("disableAllNetworkingDisableDelay", R.string.pref_disable_all_networking_disable_delay);
        addField("disableAllNetworkingEnableDelay", R.string.pref_disable_all_networking_enable_delay);
    }
}
