/*
 * Detail screen for an installed original app, whose floating button saves the clone settings and
 * then starts cloning. Its asset provider is tied to the package and, when individual clone
 * settings are on, to the current clone number. Clone settings are stored under preferences whose
 * keys start with clone_settings_.
 */
package com.ralralor.appclones.fragment;

import app.core.common.settings.AssetProvider;
import app.core.common.assets.CloneNumberAssetProvider;
import app.core.common.assets.PackageAssetProvider;
import app.base.core.util.Logger;

import androidx.annotation.NonNull;

import com.ralralor.appclones.R;
import com.ralralor.appclones.activity.MainActivity;

public class OriginalAppsDetailFragment extends MyDetailFragment {
    public static final String TAG = OriginalAppsDetailFragment.class.getSimpleName();
    public static final String PREF_KEY_INDIVIDUAL_CLONE_SETTINGS = "individual_clone_settings";
    public static final String PREF_KEY_CLONE_SETTINGS = "clone_settings_";

    @Override
    public int getFabButtonIcon() {
        return R.drawable.ic_done_white_24dp;
    }

    @NonNull
    @Override
    public AssetProvider getAssetProvider() {
        boolean individualCloneSettings = getIndividualCloneSettings();
        // A null clone number means the package's assets are not tied to any particular clone
        // number.
        return new PackageAssetProvider(getContext(), mPackageName, individualCloneSettings ? mCloneSettings.cloneNumber : null);
    }

    @Override
    public void onFabButtonClicked() {
        try {
            saveCloneSettings();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        // Cloning starts even when saving the settings failed; the failure is only logged.
        onCloneApp();
    }

    @Override
    public void setIndividualCloneSettings(int cloneNumber, boolean individualCloneSettings) {
        // Read before the super call below changes the settings, so the provider can be told both
        // the previous and the new clone number.
        Integer oldCloneNumber = getIndividualCloneSettings() ? mCloneSettings.cloneNumber : null;
        Integer newCloneNumber = individualCloneSettings ? cloneNumber : null;
        Logger.info(TAG, "setIndividualCloneSettings; oldCloneNumber: " + oldCloneNumber +
                ", newCloneNumber: " + newCloneNumber);
        ((CloneNumberAssetProvider) getAssetProvider()).onCloneNumberChanged(oldCloneNumber, newCloneNumber);
        super.setIndividualCloneSettings(cloneNumber, individualCloneSettings);
    }

    @Override
    public String getIndividualCloneSettingsKey() {
        return PREF_KEY_INDIVIDUAL_CLONE_SETTINGS;
    }

    @Override
    public void loadCloneSettings() {
        loadCloneSettingsPreferences(PREF_KEY_CLONE_SETTINGS);
    }

    @Override
    public void saveCloneSettings() {
        saveCloneSettingsPreferences(PREF_KEY_CLONE_SETTINGS);
    }

    @Override
    public void onStarredAppsChanged() {
        try {
            MainActivity activity = (MainActivity) getActivity();
            // Both the installed apps list and the APK list are refreshed, since each one shows a
            // starred section; a missing activity or tab is logged and ignored.
            activity.getOriginalAppsTab().master.updateData();
            activity.getOriginalApksTab().master.updateData();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }
}
