/*
 * Option for the brightness set on start and restored on exit, flagged PREMIUM and RUNTIME;
 * getPermissions reports the platform permission for changing system settings.
 */
package app.core.main.option.general.automation;

import android.Manifest;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

import java.util.Collection;
import java.util.Collections;

/**
 * Set brightness on start: CloneSettings.setBrightnessOnStart, with restoreBrightnessOnExit.
 */
public class AutomationOption9 extends Option {
    public AutomationOption9() {
        super(R.string.pref_set_brightness_on_start, PREMIUM | RUNTIME, "setBrightnessOnStart");
        addField("restoreBrightnessOnExit", R.string.pref_restore_brightness_on_exit);
    }

    @Override
    public Collection<String> getPermissions() {
        // WRITE_SETTINGS is a special platform permission that the user grants in system settings,
        // not through a runtime dialog.
        return Collections.singletonList(Manifest.permission.WRITE_SETTINGS);
    }
}
