/*
 * Declares persistentApp with the PREMIUM flag only, adds persistentAppAccessibilityService as an
 * extra titled field, and reports FOREGROUND_SERVICE as its permission.
 */
package app.core.main.option.general.launching;

import android.Manifest;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

import java.util.Collection;
import java.util.Collections;

/**
 * Keep app running: CloneSettings.persistentApp, with persistentAppAccessibilityService.
 */
public class LaunchingOption22 extends Option {
    public LaunchingOption22() {
        super(R.string.pref_persistent_app, PREMIUM, "persistentApp");
        addField("persistentAppAccessibilityService", R.string.pref_persistent_app_accessibility_service);
    }

    /**
     * Returns FOREGROUND_SERVICE in an immutable one-element list, so callers cannot add to it.
     */
    @Override
    public Collection<String> getPermissions() {
        return Collections.singletonList(Manifest.permission.FOREGROUND_SERVICE);
    }
}
