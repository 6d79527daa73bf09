/*
 * Declares the hosts blocker option, with hostsBlocker as the main field and two more fields
 * registered after it, hostsBlockerAllowAllOtherHosts and then blockByDefault, under PREMIUM and
 * RUNTIME.
 */
package app.core.main.option.general.networking;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Block network hosts: CloneSettings.hostsBlocker, with hostsBlockerAllowAllOtherHosts, blockByDefault.
 */
public class NetworkingOption1 extends Option {
    public NetworkingOption1() {
        super(R.string.pref_hosts_blocker, PREMIUM | RUNTIME, "hostsBlocker");
        addField("hostsBlockerAllowAllOtherHosts", R.string.pref_hosts_blocker_allow_all_other_hosts);
        addField("blockByDefault", R.string.pref_block_by_default);
    }
}
