/*
 * Declares the fingerprint tap option, which binds fingerprintTapAction plus a
 * fingerprintTapActionParam field under PREMIUM and RUNTIME and reports USE_FINGERPRINT as its one
 * permission.
 */
package app.core.main.option.general.navigation;

import android.Manifest;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

import java.util.Collection;
import java.util.Collections;

/**
 * Fingerprint sensor tap action: CloneSettings.fingerprintTapAction, with fingerprintTapActionParam.
 */
public class NavigationOption7 extends Option {
    public NavigationOption7() {
        super(R.string.pref_fingerprint_tap_action, PREMIUM | RUNTIME, "fingerprintTapAction");
        addField("fingerprintTapActionParam", R.string.pref_fingerprint_tap_action_param);
    }

    /**
     * Returns an immutable single-entry list holding the same permission that the fingerprint
     * long-tap option reports.
     */
    @Override
    public Collection<String> getPermissions() {
        return Collections.singletonList(Manifest.permission.USE_FINGERPRINT);
    }
}
