/*
 * Shows the detail settings screen for an installed clone, reading its settings from the
 * application's APK. The base-class preference setup is extended by CloneSettingsUtils, while the
 * starred-options category is removed. Several base-class hooks are overridden to do nothing or
 * return fixed values, including saveCloneSettings. The settings popup offers saving to a file,
 * setting as default and copying.
 */
package com.ralralor.appclones.fragment;

import app.common.core.fragment.CloneSettingsUtils;
import app.base.core.util.Logger;
import app.core.common.settings.AssetProvider;
import app.common.core.asset.ApkAssetProvider;
import app.widget.popup.menu.ActionMenuBuilder;

import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.ralralor.appclones.CloneSettings;
import com.ralralor.appclones.R;

import helpers.PreferenceUtils;

import java.io.File;

public class ClonedApksDetailFragment extends MyDetailFragment {
    public static final String TAG = ClonedApksDetailFragment.class.getSimpleName();

    @Override
    public void addPreferences() {
        super.addPreferences();
        // Runs after the base class has added its preferences so CloneSettingsUtils can adjust the
        // full screen.
        CloneSettingsUtils.setupPreferences(getPreferenceScreen());
    }

    @Override
    public void showNativeLibrariesDialog() {
    }

    @Override
    public void addPremiumNoticePreference(PreferenceGroup parent) {
    }

    @Override
    public void addStarButton() {
    }

    @Override
    public void setDefaults(CloneSettings cloneSettings) {
    }

    @Override
    public void showExpansionFilesIndicator() {
    }

    @Override
    public boolean showNameDialog() {
        return false;
    }

    @NonNull
    @Override
    public AssetProvider getAssetProvider() {
        // Assets are read from the APK at mApkFilePath.
        return new ApkAssetProvider(mApkFilePath);
    }

    @Override
    public ListView inflateListView() {
        ListView listView = super.inflateListView();
        // Links focus between the list and the add_clone_package view in both directions for key
        // navigation; if the view is missing, the exception is only logged and the list is still
        // returned.
        try {
            listView.setNextFocusUpId(R.id.add_clone_package);
            mView.findViewById(R.id.add_clone_package).setNextFocusDownId(listView.getId());
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return listView;
    }

    @Override
    public void loadCloneSettings() {
        try {
            // On any read failure mCloneSettings falls back to a fresh CloneSettings, so it is
            // never left unset.
            File apkFile = new File(getApplicationInfo().publicSourceDir);
            mCloneSettings = CloneSettingsUtils.readCloneSettings(getContext(), apkFile);
        } catch (Exception e) {
            Logger.error(TAG, e);
            mCloneSettings = new CloneSettings();
        }
    }

    @Override
    public void saveCloneSettings() {
    }

    @Override
    public void showSettingsPopupMenu(View anchorView) {
        ActionMenuBuilder actionMenuBuilder = new ActionMenuBuilder(getContext());
        actionMenuBuilder.addHeader(R.string.save_settings);
        actionMenuBuilder.addItem(R.drawable.ic_save_black_24dp, R.string.save_to_file, this::onSaveSettingsFile);
        actionMenuBuilder.addItem(R.drawable.ic_star_black_24dp, R.string.set_as_default, this::onSetDefaultSettings);
        // A header with resource 0 separates the save items from the copy item.
        actionMenuBuilder.addHeader(0);
        actionMenuBuilder.addItem(R.drawable.ic_content_copy_black_24dp, R.string.copy_settings, this::onCopySettings);
        actionMenuBuilder.show(anchorView);
    }

    @Override
    public void updateStarredOptions() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        Preference starredOptionsCategory = findPreference("category_starred_options");
        // The starred options category is removed instead of being filled.
        PreferenceUtils.removePreference(preferenceScreen, starredOptionsCategory);
    }

    @Override
    public CharSequence addNewOptionIndicator(CharSequence title) {
        // The title is returned unchanged, so no new-option indicator is added.
        return title;
    }
}
