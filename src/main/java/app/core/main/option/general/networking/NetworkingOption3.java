/*
 * Binds disableNetworkingWithoutVpn to its label as a single-field option flagged PREMIUM and
 * RUNTIME.
 */
package app.core.main.option.general.networking;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Require VPN for networking: CloneSettings.disableNetworkingWithoutVpn.
 */
public class NetworkingOption3 extends Option {
    public NetworkingOption3() {
        super(R.string.pref_disable_networking_without_vpn, PREMIUM | RUNTIME, "disableNetworkingWithoutVpn");
    }
}
