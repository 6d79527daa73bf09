/*
 * Declares the secret dialer code option, which binds the secretDialerCode setting to its label
 * under the PREMIUM flag alone and reports the one Android permission it needs.
 */
package app.core.main.option.general.launching;

import android.Manifest;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

import java.util.Collection;
import java.util.Collections;

/**
 * Launch with dialer code: CloneSettings.secretDialerCode.
 */
public class LaunchingOption5 extends Option {
    public LaunchingOption5() {
        super(R.string.pref_secret_dialer_code, PREMIUM, "secretDialerCode");
    }

    /**
     * Returns an immutable one-element list holding PROCESS_OUTGOING_CALLS, so callers cannot add
     * to it.
     */
    @Override
    public Collection<String> getPermissions() {
        return Collections.singletonList(Manifest.permission.PROCESS_OUTGOING_CALLS);
    }
}
