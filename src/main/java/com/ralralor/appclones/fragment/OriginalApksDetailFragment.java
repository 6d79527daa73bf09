/*
 * Detail screen for the clone settings of an original APK; the base class persists them under keys
 * prefixed with PREF_KEY_CLONE_SETTINGS. The floating button saves these settings and then starts
 * cloning. With individual settings on, the asset provider is bound to the current clone number,
 * and switching modes reports the old and new numbers to the provider before the base class
 * records the change.
 */
package com.ralralor.appclones.fragment;

import app.core.common.settings.AssetProvider;
import base.cloner.app.asset.CloneAssetProvider;
import app.core.common.assets.CloneNumberAssetProvider;
import app.base.core.util.Logger;

import androidx.annotation.NonNull;

import com.ralralor.appclones.R;
import com.ralralor.appclones.activity.MainActivity;

public class OriginalApksDetailFragment extends MyDetailFragment {
    public static final String TAG = OriginalApksDetailFragment.class.getSimpleName();

    public static final String PREF_KEY_INDIVIDUAL_CLONE_SETTINGS = "original_apks_individual_clone_settings";
    public static final String PREF_KEY_CLONE_SETTINGS = "original_apks_clone_settings_";

    @Override
    @NonNull
    public AssetProvider getAssetProvider() {
        boolean individualCloneSettings = getIndividualCloneSettings();
        // Example: individual settings on with clone number 3 passes 3; off passes null.
        return new CloneAssetProvider(getContext(), this.mPackageName, individualCloneSettings ? Integer.valueOf(this.mCloneSettings.cloneNumber) : null);
    }

    @Override
    public int getFabButtonIcon() {
        return R.drawable.ic_done_white_24dp;
    }

    @Override
    public void onFabButtonClicked() {
        try {
            saveCloneSettings();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        // Cloning starts even if saving threw, because the exception is only logged.
        onCloneApp();
    }

    @Override
    public void saveCloneSettings() {
        saveCloneSettingsPreferences(PREF_KEY_CLONE_SETTINGS);
    }

    @Override
    public void loadCloneSettings() {
        loadCloneSettingsPreferences(PREF_KEY_CLONE_SETTINGS);
    }

    @Override
    public String getIndividualCloneSettingsKey() {
        return PREF_KEY_INDIVIDUAL_CLONE_SETTINGS;
    }

    @Override
    public void setIndividualCloneSettings(int cloneNumber, boolean individualCloneSettings) {
        // Both values are computed before super is called. Example: going from individual settings
        // with clone 2 to shared settings reports (2, null).
        Integer oldCloneNumber = null;
        if (getIndividualCloneSettings()) {
            oldCloneNumber = mCloneSettings.cloneNumber;
        }
        Integer newCloneNumber = null;
        if (individualCloneSettings) {
            newCloneNumber = cloneNumber;
        }
        Logger.debug(TAG, "setIndividualCloneSettings; oldCloneNumber: " + oldCloneNumber +
                ", newCloneNumber: " + newCloneNumber);
        CloneNumberAssetProvider assetProvider = (CloneNumberAssetProvider) getAssetProvider();
        assetProvider.onCloneNumberChanged(oldCloneNumber, newCloneNumber);
        super.setIndividualCloneSettings(cloneNumber, individualCloneSettings);
    }

    @Override
    public void onStarredAppsChanged() {
        try {
            MainActivity mainActivity = (MainActivity) getActivity();
            // Both tabs' master lists reload; any failure, such as a missing activity, is logged.
            mainActivity.getOriginalApksTab().master.updateData();
            mainActivity.getClonedAppsTab().master.updateData();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }
}
