/*
 * Declares the SOCKS proxy option, with socksProxy as the main field and four connection fields
 * registered after it (host, port, username, password), and reports INTERNET as its one
 * permission.
 */
package app.core.main.option.general.networking;

import android.Manifest;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

import java.util.Collection;
import java.util.Collections;

/**
 * Use SOCKS proxy: CloneSettings.socksProxy, with socksProxyHost, socksProxyPort, socksProxyUsername, socksProxyPassword.
 */
public class NetworkingOption9 extends Option {
    public NetworkingOption9() {
        super(R.string.pref_socks_proxy, PREMIUM | RUNTIME, "socksProxy");
        addField("socksProxyHost", R.string.pref_socks_proxy_host);
        addField("socksProxyPort", R.string.pref_socks_proxy_port);
        addField("socksProxyUsername", R.string.pref_socks_proxy_username);
        addField("socksProxyPassword", R.string.pref_socks_proxy_password);
    }

    /**
     * Returns an immutable single-entry list, so callers cannot add to it.
     */
    @Override
    public Collection<String> getPermissions() {
        return Collections.singletonList(Manifest.permission.INTERNET);
    }
}
