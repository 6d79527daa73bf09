/*
 * Sets up requestIgnoreBatteryOptimizations with PREMIUM | RUNTIME flags and reports the
 * permission of the same name as its sole requirement.
 */
package app.core.main.option.general.launching;

import android.Manifest;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

import java.util.Collection;
import java.util.Collections;

/**
 * Ask for battery optimization exemption: CloneSettings.requestIgnoreBatteryOptimizations.
 */
public class LaunchingOption18 extends Option {
    public LaunchingOption18() {
        super(R.string.pref_request_ignore_battery_optimizations, PREMIUM | RUNTIME, "requestIgnoreBatteryOptimizations");
    }

    /**
     * Overrides the permission list with an immutable singleton holding
     * REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, which callers cannot extend.
     */
    @Override
    public Collection<String> getPermissions() {
        return Collections.singletonList(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    }
}
