/*
 * Declares the fingerprint long-tap option, which binds fingerprintLongTapAction plus a
 * fingerprintLongTapActionParam field under PREMIUM and RUNTIME and reports USE_FINGERPRINT as its
 * one permission.
 */
package app.core.main.option.general.navigation;

import android.Manifest;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

import java.util.Collection;
import java.util.Collections;

/**
 * Fingerprint sensor long-tap action: CloneSettings.fingerprintLongTapAction, with fingerprintLongTapActionParam.
 */
public class NavigationOption8 extends Option {
    public NavigationOption8() {
        super(R.string.pref_fingerprint_long_tap_action, PREMIUM | RUNTIME, "fingerprintLongTapAction");
        addField("fingerprintLongTapActionParam", R.string.pref_fingerprint_long_tap_action_param);
    }

    /**
     * Returns an immutable single-entry list holding the same permission that the fingerprint tap
     * option reports.
     */
    @Override
    public Collection<String> getPermissions() {
        return Collections.singletonList(Manifest.permission.USE_FINGERPRINT);
    }
}
