/*
 * Builds the floatingApp option with PREMIUM | RUNTIME, adds floatingAppOpacity and
 * floatingAppLowerTargetSdk as extra titled fields, and reports SYSTEM_ALERT_WINDOW as its
 * permission.
 */
package app.core.main.option.general.display;

import android.Manifest;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

import java.util.Collection;
import java.util.Collections;

/**
 * Floating window: CloneSettings.floatingApp, with floatingAppOpacity, floatingAppLowerTargetSdk.
 */
public class DisplayOption29 extends Option {
    public DisplayOption29() {
        super(R.string.pref_floating_app, PREMIUM | RUNTIME, "floatingApp");
        addField("floatingAppOpacity", R.string.pref_floating_app_opacity);
        addField("floatingAppLowerTargetSdk", R.string.pref_floating_app_lower_target_sdk);
    }

    /**
     * Yields an immutable single-element list holding only SYSTEM_ALERT_WINDOW, so callers cannot
     * add to it.
     */
    @Override
    public Collection<String> getPermissions() {
        return Collections.singletonList(Manifest.permission.SYSTEM_ALERT_WINDOW);
    }
}
