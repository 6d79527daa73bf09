/*
 * Shows the settings of one cloned APK in the detail pane. Settings are read from the APK file
 * found for mPackageName, and assets come from mApkFilePath. Many inherited hooks are overridden
 * as empty methods, so saving, defaults and several dialogs do nothing in this pane. The settings
 * menu offers save to file, set as default, and copy settings.
 */
package com.ralralor.appclones.fragment;

import app.common.core.fragment.CloneSettingsUtils;
import app.base.core.util.Logger;
import app.common.core.asset.ApkAssetProvider;
import app.core.common.settings.AssetProvider;
import app.widget.popup.menu.ActionMenuBuilder;

import android.content.Context;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.ralralor.appclones.CloneSettings;
import com.ralralor.appclones.R;

import helpers.PackageUtils;
import helpers.PreferenceUtils;

import java.io.File;

public class ClonedAppsDetailFragment extends MyDetailFragment {
    public static final String TAG = ClonedAppsDetailFragment.class.getSimpleName();

    @Override
    public void addPreferences() {
        super.addPreferences();

        CloneSettingsUtils.setupPreferences(getPreferenceScreen());
    }

    @NonNull
    @Override
    public AssetProvider getAssetProvider() {
        return new ApkAssetProvider(mApkFilePath);
    }

    @Override
    public void loadCloneSettings() {
        try {
            File apkFile = PackageUtils.getClonedApkFile(getContext(), mPackageName);
            mCloneSettings = CloneSettingsUtils.readCloneSettings(getContext(), apkFile);
        } catch (Exception e) {
            Logger.error(TAG, e);
            mCloneSettings = new CloneSettings();
        }
    }

    @Override
    public void showSettingsPopupMenu(View anchor) {
        Context context = getContext();

        ActionMenuBuilder popupMenu = new ActionMenuBuilder(context);
        popupMenu.addHeader(R.string.export_title);
        popupMenu.addItem(R.drawable.ic_save_black_24dp, R.string.clone_settings_menu_save, this::onSaveSettingsFile);
        popupMenu.addItem(R.drawable.ic_star_black_24dp, R.string.clone_settings_menu_set_default, this::onSetDefaultSettings);
        popupMenu.addHeader(0);

        popupMenu.addItem(R.drawable.ic_content_copy_black_24dp, R.string.menu_item_copy_settings, this::onCopySettings);

        popupMenu.show(anchor);
    }

    @Override
    public void updateStarredOptions() {
        PreferenceUtils.removePreference(getPreferenceScreen(),
                findPreference("category_starred_options"));
    }

    @Override
    public void addPremiumNoticePreference(PreferenceGroup preferenceCategory) {
    }

    @Override
    public boolean showNameDialog() {
        return false;
    }

    @Override
    public void showNativeLibrariesDialog() {
    }

    @Override
    public void setDefaults(CloneSettings cloneSettings) {
    }

    @Override
    public void saveCloneSettings() {
    }

    @Override
    public CharSequence addNewOptionIndicator(CharSequence title) {
        return title;
    }

    @Override
    public void showExpansionFilesDialog() {
    }

    @Override
    public ListView inflateListView() {
        ListView listView = super.inflateListView();
        try {
            listView.setNextFocusUpId(R.id.fab_save);
            mView.findViewById(R.id.fab_save).setNextFocusDownId(listView.getId());
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return listView;
    }
}
