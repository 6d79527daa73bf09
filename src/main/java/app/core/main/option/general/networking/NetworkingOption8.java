/*
 * Binds trustAllCertificates to its label under PREMIUM alone, without RUNTIME, and with no extra
 * fields.
 */
package app.core.main.option.general.networking;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Trust all certificates: CloneSettings.trustAllCertificates.
 */
public class NetworkingOption8 extends Option {
    public NetworkingOption8() {
        super(R.string.pref_trust_all_certificates, PREMIUM, "trustAllCertificates");
    }
}
