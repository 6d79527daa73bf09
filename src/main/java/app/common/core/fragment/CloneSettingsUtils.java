package app.common.core.fragment;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import app.core.main.ApkPaths;

import com.ralralor.appclones.CloneSettings;

import java.io.File;

/**
 * Helpers of the read-only settings screens of clones (installed clones and clone APK files).
 */
public final class CloneSettingsUtils {

    private CloneSettingsUtils() {
    }

    /**
     * Makes every option on the screen read-only: it is shown disabled and refuses any change.
     * Screens and categories stay usable, so nested screens can still be opened and looked at.
     */
    public static void setupPreferences(PreferenceScreen preferenceScreen) {
        if (preferenceScreen != null) {
            makeReadOnly(preferenceScreen);
        }
    }

    private static void makeReadOnly(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            // Groups are recursed into, not disabled: a disabled PreferenceScreen could no longer
            // be opened, so only the leaf options are locked.
            if (preference instanceof PreferenceGroup) {
                makeReadOnly((PreferenceGroup) preference);
            } else {
                preference.setEnabled(false);
                // Refusing the change as well as disabling keeps the stored value as it is even if
                // the option is enabled again later.
                preference.setOnPreferenceChangeListener((p, newValue) -> false);
            }
        }
    }

    /**
     * The settings embedded in a clone APK.
     *
     * @throws Exception when the APK cannot be read or carries no settings
     */
    public static CloneSettings readCloneSettings(Context context, File apkFile) throws Exception {
        CloneSettings cloneSettings = ApkPaths.readCloneSettings(context, apkFile);
        // A null result becomes an exception, so callers get either a non-null value or a throw.
        if (cloneSettings == null) {
            throw new IllegalStateException("No clone settings in " + apkFile);
        }
        return cloneSettings;
    }
}
