/*
 * Treats every APK file in the app's files directory as a cloned app and shows them in a list.
 * From there the user can install, delete, revert, save, share or report an issue for an app,
 * through a per-row popup menu or a multi-select action mode. updateData scans the files on a
 * background thread and gets holders from getApplicationInfoHolders, which reuses a static cache
 * while the scanned file collection stays equal. It then posts a header-led install section,
 * followed by a sorted section of all apps, to the adapter through mHandler. Broadcasts reach
 * onUpdateData, which clears that cache and may delete an APK whose package was just installed.
 * Most install requests end in the collection-taking onInstall, which passes the APK paths to
 * ApkInstaller.
 */
package com.ralralor.appclones.fragment;

import base.cloner.app.AppInfoHolder;
import app.core.main.ApkPaths;
import app.core.main.dialog.InfoDialog;
import app.common.core.fragment.AppListFragment;
import app.common.core.install.ApkInstaller;
import app.shared.core.billing.Licensing;
import app.shared.core.billing.products.PremiumFeature;
import app.core.main.ui.ThemeHelper;
import base.cloner.app.install.ApkInstallTask;
import app.base.core.util.Logger;
import app.widget.popup.menu.ActionMenuBuilder;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.ralralor.appclones.AppIssues;
import com.ralralor.appclones.R;
import com.ralralor.appclones.activity.MainActivity;
import com.ralralor.appclones.ui.ProgressButton;

import helpers.ActionModeHelper;
import helpers.ToastUtils;
import helpers.PackageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ClonedApksMasterFragment extends AppListFragment {
    public static final String TAG = ClonedApksMasterFragment.class.getSimpleName();

    /**
     * Cache key shared by all instances. It is read and written under the class lock: in
     * getApplicationInfoHolders and in the static synchronized clearCache. A null value never
     * equals a scanned collection, so it forces a rebuild.
     */
    public static Collection<File> sCachedApkFiles;
    /**
     * Holders built for sCachedApkFiles. They are replaced together with it and returned as the
     * same list and objects while the key matches.
     */
    public static List<AppInfoHolder> sCachedApplicationInfoHolders;

    {
        // Built in an instance initializer, so the helper exists before any lifecycle callback
        // uses it. onSelectionChanged dereferences the menu field, so it relies on onCreateMenu
        // having run first.
        mActionModeHelper = new ActionModeHelper() {
            private Menu menu;

            @Override
            public boolean isSelectable(Object item) {
                // Headers are excluded, so every selected item is an AppInfoHolder or an
                // install-section entry. That is why the cast in onSelectionChanged holds. A
                // selection may include both entries for one app, and onDelete and onInstall pass
                // the collection through removeDuplicates before acting.
                return !(item instanceof AppInfoHolder.HeaderItem);
            }

            @Override
            public boolean onCreateMenu(MenuInflater inflater, Menu menu) {
                this.menu = menu;
                inflater.inflate(R.menu.menu_cloned_apks_action_mode, menu);
                return true;
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_select_none:
                        clearSelection();
                        return true;
                    case R.id.menu_install:
                        // Uses the collection overload with the installable check on, so selected
                        // items that cannot be installed are dropped. No progress button is
                        // passed.
                        onInstall(selectedItems, null, false);
                        return true;
                    case R.id.menu_delete:
                        onDelete(selectedItems);
                        return true;
                    case R.id.menu_share:
                        onShare(selectedItems);
                        return true;
                    case R.id.menu_save:
                        onSave(selectedItems);
                        return true;
                }
                return false;
            }

            @Override
            public void onSelectionChanged() {
                Context context = getContext();
                // The Install action stays visible if at least one selected item can be installed;
                // an empty selection hides it. The loop stops at the first match.
                boolean showInstall = false;
                for (Object applicationInfoHolder : selectedItems) {
                    if (((AppInfoHolder) applicationInfoHolder).canInstall(context)) {
                        showInstall = true;
                        break;
                    }
                }
                menu.findItem(R.id.menu_install).setVisible(showInstall);
                // Redraws the rows so their selected state matches selectedItems.
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Clears only the key. The next getApplicationInfoHolders call rebuilds and overwrites both
     * static fields.
     */
    public static synchronized void clearCache() {
        sCachedApkFiles = null;
    }

    /**
     * For each holder, deletes the APK at publicSourceDir. When that succeeds, it also deletes the
     * clone's data directory if no package with that name is installed, and clears the detail pane
     * if it shows the same app. The backup file is deleted whether or not the APK existed. The
     * list is refreshed once at the end. Does nothing if the fragment is not attached.
     */
    private void delete(Collection<AppInfoHolder> applicationInfoHolders) {
        if (!isAdded()) {
            return;
        }
        for (AppInfoHolder applicationInfoHolder : applicationInfoHolders) {
            ApplicationInfo applicationInfo = applicationInfoHolder.getApplicationInfo(getContext());
            String sourceDir = applicationInfo.publicSourceDir;
            File file = new File(sourceDir);
            if (file.exists()) {
                if (file.delete()) {
                    try {
                        String packageName = applicationInfo.packageName;
                        // The data directory is kept while an installed package of the same name
                        // can still use it.
                        if (!PackageUtils.isInstalled(getActivity(), packageName)) {
                            File clonedAppDataDir = ApkPaths.getDataDir(packageName);
                            if (clonedAppDataDir.exists()) {
                                FileUtils.deleteDirectory(clonedAppDataDir);
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                        ThemeHelper.showToast(getActivity(), R.string.toast_error_deleting_cloned_app_data, true);
                    }
                    AppInfoHolder detailApplicationInfoHolder = (AppInfoHolder) mMasterDetailFragment.selectedItem;
                    // The detail side is null when nothing is selected there, so the comparison
                    // below is false and the pane is left alone.
                    ApplicationInfo detailApplicationInfo = detailApplicationInfoHolder != null ?
                            detailApplicationInfoHolder.getApplicationInfo(mMasterDetailFragment.getContext()) : null;
                    if (applicationInfo.equals(detailApplicationInfo)) {
                        mMasterDetailFragment.clearDetail();
                    }
                } else {
                    ThemeHelper.showToast(getActivity(), R.string.toast_failed_to_delete_apk, true);
                }
            }
            // Runs whether or not the APK existed, so an app that has only a backup left loses it
            // too.
            File backupFile = applicationInfoHolder.getBackupFile();
            if (backupFile != null) {
                if (backupFile.delete()) {
                    Logger.debug(TAG, "delete; deleted backupFile: " + backupFile);
                }
            }
        }
        updateData();
    }

    @NonNull
    private List<AppInfoHolder> getApplicationInfoHolders(
            Collection<File> apkFiles) {
        // Takes the same lock as clearCache, so the key and the holders list are checked and
        // replaced together. This method is called from updateData's worker thread.
        synchronized (ClonedApksMasterFragment.class) {
            // Equal collections of File compare paths in order, so an unchanged directory listing
            // returns the cached holders, icons included, without parsing again.
            if (apkFiles.equals(sCachedApkFiles)) {
                return sCachedApplicationInfoHolders;
            } else {
                List<AppInfoHolder> applicationInfoHolders = new ArrayList<>();
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    // Returns an empty list without caching it, so a later call with an activity
                    // still rebuilds.
                    return applicationInfoHolders;
                }
                PackageManager packageManager = activity.getPackageManager();
                for (File apkFile : apkFiles) {
                    String sourceDir = apkFile.getPath();
                    PackageInfo packageInfo = packageManager.getPackageArchiveInfo(sourceDir, PackageManager.GET_META_DATA);
                    // Files the package manager cannot parse are skipped and do not appear in the
                    // list.
                    if (packageInfo == null) {
                        continue;
                    }
                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                    // The display name defaults to the package name. A non-empty name in the
                    // meta-data replaces it.
                    appInfo.name = appInfo.packageName;
                    Bundle metaData = packageInfo.applicationInfo.metaData;
                    if (metaData != null) {
                        String name = metaData.getString("com.ralralor.appclones.name");
                        if (name != null && name.length() > 0) {
                            appInfo.name = name;
                        }
                    }
                    // Both paths are set to the file on disk; delete and onInstall later find the
                    // APK through publicSourceDir.
                    appInfo.sourceDir = sourceDir;
                    appInfo.publicSourceDir = sourceDir;
                    int versionCode = getVersionCode(packageInfo);
                    String versionName = packageInfo.versionName;
                    // The anonymous subclass sends popup creation back to this fragment, so each
                    // row's menu is built by showPopupMenu.
                    AppInfoHolder applicationInfoHolder = new AppInfoHolder(
                            appInfo, versionCode, versionName) {
                        @Override
                        public PopupMenu createPopupMenu(View anchor, MainActivity activity) {
                            return getPopupMenu(anchor, activity, this);
                        }
                    };
                    applicationInfoHolder.icon =
                            PackageUtils.loadApkIcon(activity, apkFile, mIconSize);

                    applicationInfoHolders.add(applicationInfoHolder);
                }
                sCachedApkFiles = apkFiles;
                sCachedApplicationInfoHolders = applicationInfoHolders;
                return applicationInfoHolders;
            }
        }
    }

    @NonNull
    private PopupMenu getPopupMenu(View anchor, MainActivity activity,
                                   AppInfoHolder applicationInfoHolder) {
        // show() is overridden without calling super, so the action menu built by showPopupMenu is
        // displayed instead of the platform menu's own items.
        return new PopupMenu(activity, anchor) {
            @Override
            public void show() {
                showPopupMenu(anchor, applicationInfoHolder);
            }
        };
    }

    /**
     * Acts only on an installed-apps cache change whose action extra is package added or replaced,
     * and only when delete-after-install is on. The APK is kept when the installed package's
     * meta-data flags safeUpdate. Otherwise the first adapter item with the same package name is
     * removed through delete, which also refreshes the list. Any exception, including one from a
     * missing package_name extra, is logged.
     */
    private void maybeDeleteClonedApk(Intent intent) {
        try {
            if ("util.ACTION_INSTALLED_APPLICATIONS_CACHE_CHANGED".equals(intent.getAction())) {
                String packageName = intent.getStringExtra("package_name");
                String action = intent.getStringExtra("action");
                Logger.debug(TAG, "maybeDeleteClonedApk; packageName: " + packageName
                        + ", action: " + action);
                if (!Intent.ACTION_PACKAGE_ADDED.equals(action) && !Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    return;
                }
                if (ApkInstaller.isDeleteAfterInstallEnabled(getContext())) {
                    Bundle metaData = PackageUtils.getMetaData(getContext(), packageName);
                    if (metaData != null && metaData.getBoolean("com.ralralor.appclones.safeUpdate")) {
                        Logger.debug(TAG, "maybeDeleteClonedApk; this is a safe update; not deleting APK");
                        return;
                    }

                    // Stops at the first matching row, so one broadcast deletes at most one APK.
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        AppInfoHolder item = mAdapter.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        if (packageName.equals(item.packageName)) {
                            delete(Collections.singleton(item));
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Confirmation comes first, and delete runs only from the positive button. The singular
     * strings are chosen when exactly one item remains after removing duplicates.
     */
    private void onDelete(final Collection<AppInfoHolder> applicationInfoHolders) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        MyMasterFragment.removeDuplicates(applicationInfoHolders);
        new AlertDialog.Builder(activity)
                .setTitle(applicationInfoHolders.size() == 1 ? R.string.dialog_title_delete_cloned_apk : R.string.dialog_title_delete_cloned_apks)
                .setMessage(applicationInfoHolders.size() == 1 ? R.string.dialog_message_delete_cloned_apk : R.string.dialog_message_delete_cloned_apks)
                .setPositiveButton(R.string.dialog_button_delete, (dialog, which) -> delete(applicationInfoHolders))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * With wholeFolder set, a dialog offers two choices. The positive button starts ApkInstallTask
     * for this holder and ignores the progress button. The negative button installs only this APK.
     * Without wholeFolder, it goes straight to the single-APK install. Both single-APK paths use
     * the collection overload with the installable check on.
     */
    private void onInstall(@NonNull AppInfoHolder applicationInfoHolder, @Nullable ProgressButton button,
                           boolean wholeFolder) {
        if (getActivity() == null) {
            return;
        }
        if (wholeFolder) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_title_install_debug_apks)
                    .setMessage(R.string.dialog_message_install_debug_apks)
                    .setPositiveButton(R.string.dialog_button_install, (dialog, which) -> {
                        // The dialog can outlive the fragment, so the attachment is checked again
                        // before using getActivity().
                        if (!isAdded()) {
                            return;
                        }
                        new ApkInstallTask(getActivity(), Collections.singleton(applicationInfoHolder), false)
                                .start();
                    })
                    .setNegativeButton(R.string.dialog_button_install_this_versoin_only, (dialog, which) -> {
                        onInstall(Collections.singletonList(applicationInfoHolder), button, false);
                    })
                    .show();
        } else {
            onInstall(Collections.singletonList(applicationInfoHolder), button, false);
        }
    }

    /**
     * Any failure while reporting shows a toast and is logged instead of propagating.
     */
    private void onReportAppIssue(ApplicationInfo applicationInfo) {
        try {
            FragmentActivity activity = getActivity();
            AppIssues.getInstance(activity)
                    .onReportIssue(activity, applicationInfo);
        } catch (Exception e) {
            ToastUtils.showToast(R.string.toast_report_app_issue_failed);
            Logger.error(TAG, e);
        }
    }

    /**
     * Builds the per-app menu from the app's state. Install appears only when the app can be
     * installed. Edit settings appears only in single-pane mode. Revert appears only when the app
     * cannot be installed and a backup exists. Save, share, delete and report issue always appear.
     * Extract original appears when hasOriginalApk is set. Any exception is logged and no menu is
     * shown.
     */
    private void showPopupMenu(View anchor, AppInfoHolder applicationInfoHolder) {
        try {
            Context context = anchor.getContext();
            ApplicationInfo applicationInfo = applicationInfoHolder.getApplicationInfo(context);

            boolean canInstall = applicationInfoHolder.canInstall(context);

            boolean twoPane = mMasterDetailFragment.isTwoPane();

            ActionMenuBuilder popupMenu = new ActionMenuBuilder(context);

            popupMenu.addHeader(R.string.actions_title);

            // Passes isWholeFolder so that the single-item onInstall decides whether to ask about
            // installing the whole folder.
            if (canInstall) {
                popupMenu.addItem(R.drawable.ic_file_download_black_24dp, R.string.menu_item_install,
                        () -> onInstall(applicationInfoHolder, null, applicationInfoHolder.isWholeFolder(context)));
            }

            popupMenu.addItem(R.drawable.ic_bug_report_black_24dp, R.string.menu_item_report_issue, () -> onReportAppIssue(applicationInfo));

            // Calls super.onListItemClick, not this class's override, because in single-pane mode
            // the override would open this popup again instead of the detail. The call runs 100 ms
            // later on mHandler.
            if (!twoPane) {
                popupMenu.addItem(R.drawable.ic_settings_black_24dp, R.string.menu_item_edit_settings,
                        () -> mHandler.postDelayed(
                                () -> super.onListItemClick(anchor, applicationInfoHolder), 100));
            }

            if (!canInstall && applicationInfoHolder.getBackupFile() != null) {
                popupMenu.addHeader(R.string.export_reverts_title);
                popupMenu.addItem(R.drawable.ic_file_undo_black_24dp, R.string.export_reverts_menu_item, () ->
                        onRevert(Collections.singleton(applicationInfoHolder)));
            }

            popupMenu.addHeader(R.string.export_clones_title);
            popupMenu.addItem(R.drawable.ic_save_black_24dp, R.string.export_clones_menu_item,
                    () -> onSave(Collections.singleton(applicationInfoHolder)));
            popupMenu.addItem(R.drawable.ic_share_black_24dp, R.string.export_clones_share,
                    () -> onShare(Collections.singleton(applicationInfoHolder)));

            popupMenu.addItem(R.drawable.ic_delete_black_24dp, R.string.dialog_button_delete,
                    () -> onDelete(Collections.singleton(applicationInfoHolder)));

            if (applicationInfoHolder.hasOriginalApk) {
                popupMenu.addHeader(0);
                popupMenu.addItem(R.drawable.ic_content_save_move_black, R.string.menu_item_extract_original_apk,
                        () -> onExtractOriginalApp(applicationInfoHolder));
            }

            popupMenu.show(anchor);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public IntentFilter getUpdateReceiverIntentFilter() {
        // The installed-applications broadcast is the one maybeDeleteClonedApk checks. Both
        // actions lead to onUpdateData.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralralor.appclones.ACTION_CLONE_SUCCESS");
        intentFilter.addAction("util.ACTION_INSTALLED_APPLICATIONS_CACHE_CHANGED");
        return intentFilter;
    }

    @Override
    public int getEmptyViewResId() {
        return R.layout.list_item_cloned_apks_empty;
    }

    /**
     * A versionCode int in the meta-data takes precedence over the manifest value. For example,
     * meta-data 42 gives 42. A missing key returns the default -1, and so does a stored -1. Both
     * fall back to packageInfo.versionCode, as does any exception while reading.
     */
    public int getVersionCode(PackageInfo packageInfo) {
        int versionCode;
        try {
            if (packageInfo.applicationInfo != null &&
                    packageInfo.applicationInfo.metaData != null) {
                versionCode = packageInfo.applicationInfo.metaData.getInt("com.ralralor.appclones.versionCode", -1);
                if (versionCode != -1) {
                    return versionCode;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return packageInfo.versionCode;
    }

    @Override
    public void onListItemClick(View anchor, AppInfoHolder applicationInfoHolder) {
        // In two-pane mode a click opens the detail. In single-pane mode it opens the popup at the
        // row's action button. If that button is missing, the failure is caught and logged inside
        // showPopupMenu.
        boolean twoPane = mMasterDetailFragment.isTwoPane();

        if (twoPane) {
            super.onListItemClick(anchor, applicationInfoHolder);
        } else {
            View actionButton = anchor.findViewById(R.id.action_button);
            showPopupMenu(actionButton, applicationInfoHolder);
        }
    }

    /**
     * Restores each backup over its APK. The APK name is the backup name with ".bak" removed, so
     * "app.apk.bak" becomes "app.apk". Every occurrence is removed. An item counts as reverted
     * only if the APK is deleted and the backup is then renamed. A missing APK makes delete return
     * false, so that item is skipped. The list is then rebuilt and the user is offered an install
     * of the reverted items.
     */
    public void onRevert(@NonNull Collection<AppInfoHolder> applicationInfoHolders) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        List<AppInfoHolder> reverted = new ArrayList<>();
        for (AppInfoHolder applicationInfoHolder : applicationInfoHolders) {
            File backupFile = applicationInfoHolder.getBackupFile();
            if (backupFile == null) {
                continue;
            }
            File dir = backupFile.getParentFile();
            File apkFile = new File(dir, backupFile.getName().replace(".bak", ""));
            Logger.debug(TAG, "onRevert; backupFile: " + backupFile + ", apkFile: " + apkFile);
            if (apkFile.delete()) {
                if (backupFile.renameTo(apkFile)) {
                    reverted.add(applicationInfoHolder);
                } else {
                    Logger.warn(TAG, "onRevert; failed to rename file"
                            + "; backupFile: " + backupFile
                            + ", apkFile: " + apkFile);
                }
            } else {
                Logger.warn(TAG, "onRevert; failed to delete file"
                        + "; apkFile: " + apkFile);
            }
        }
        // Reverted files keep their paths, so the scanned collection would equal the cached key
        // and return holders describing the replaced APKs. Clearing the cache forces a reparse.
        clearCache();
        updateData();
        // The install skips the installable check, so every reverted APK is passed to the
        // installer.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.reverts_reverted_dialog_title)
                .setMessage(R.string.reverts_reverted_dialog_message)
                .setPositiveButton(R.string.reverts_reverted_dialog_button_install, (dialog, which) ->
                        onInstall(reverted, null, true))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onSave(Collection<AppInfoHolder> applicationInfoHolders) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        // Saving clones requires the premium purchase; without it, only an info dialog is shown.
        if (!Licensing.getInstance(activity)
                .isPurchased(PremiumFeature.class, false)) {
            new InfoDialog(activity, R.string.export_clones_menu_item,
                    R.string.can_only_export_purchased_apps_message, null)
                    .show();
            return;
        }
        super.onSave(applicationInfoHolders);
    }

    @Override
    public void onShare(Collection<AppInfoHolder> applicationInfoHolders) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        // Sharing uses the same purchase check as onSave, with the share title on the dialog.
        if (!Licensing.getInstance(activity)
                .isPurchased(PremiumFeature.class, false)) {
            new InfoDialog(activity, R.string.export_clones_share,
                    R.string.can_only_export_purchased_apps_message, null)
                    .show();
            return;
        }
        super.onShare(applicationInfoHolders);
    }

    @Override
    public void onUpdateData(Intent intent) {
        // The cache is cleared before any refresh, so both the delete in maybeDeleteClonedApk and
        // the inherited update rebuild the holders from disk.
        clearCache();
        maybeDeleteClonedApk(intent);
        super.onUpdateData(intent);
    }

    @Override
    public void updateData() {
        // The action mode is ended because its selection refers to rows that are about to be
        // replaced.
        super.updateData();

        if (mActionModeHelper != null) {
            mActionModeHelper.finishActionMode();
        }

        if (mAdapter == null) {
            return;
        }

        rememberScrollPosition();

        // mUpdating stays true until the posted UI task finishes, or until the worker thread
        // fails.
        mUpdating = true;
        // Clearing now leaves the list empty while the background scan runs.
        mAdapter.clear();

        new Thread() {
            @Override
            public void run() {
                try {
                    Context context = getContext();

                    List<AppInfoHolder> actionItems = new ArrayList<>();
                    List<AppInfoHolder> applicationInfoHolders = new ArrayList<>();

                    // find all cloned APK files
                    Collection<File> apkFiles = FileUtils.listFiles(context.getFilesDir(),
                            new String[]{"apk"}, false);

                    // Every app goes into the main list. Apps that can be installed also get an
                    // install-section entry whose button installs that one app.
                    for (AppInfoHolder applicationInfoHolder : getApplicationInfoHolders(apkFiles)) {
                        applicationInfoHolders.add(applicationInfoHolder);

                        if (applicationInfoHolder.canInstall(context)) {
                            actionItems.add(new AppInfoHolder.ActionItem(applicationInfoHolder) {
                                @Override
                                public String getButtonText() {
                                    return context.getString(R.string.menu_item_install);
                                }

                                @Override
                                public void onClick(View anchor) {
                                    onInstall(applicationInfoHolder, (ProgressButton) anchor,
                                            applicationInfoHolder.isWholeFolder(context));
                                }
                            });
                        }
                    }

                    ((MainActivity) getActivity()).setClonedApksBadge(actionItems.size());

                    // The header is inserted after sorting so it stays first. For example, if app
                    // A can be installed and B cannot, the final list is: install header, A's
                    // install entry, list header, A, B.
                    if (!actionItems.isEmpty()) {
                        Collections.sort(actionItems);
                        actionItems.add(0, new AppInfoHolder.HeaderItem(
                                context.getString(R.string.list_header_debug_build)) {
                            @Override
                            public boolean hasButton() {
                                return true;
                            }

                            @Override
                            public String getButtonText() {
                                return context.getString(R.string.list_item_install_all);
                            }

                            @Override
                            public void onClick(View anchor) {
                                // The header's Install all button passes the whole install section
                                // to the collection overload, which checks each item and removes
                                // duplicates.
                                onInstall(actionItems, (ProgressButton) anchor, false);
                            }
                        });
                    }

                    if (!applicationInfoHolders.isEmpty()) {
                        Collections.sort(applicationInfoHolders);

                        applicationInfoHolders.add(0, new AppInfoHolder.HeaderItem(
                                context.getString(R.string.list_header_release_build)));
                    }

                    // The install section is placed before the list header and all apps.
                    applicationInfoHolders.addAll(0, actionItems);

                    // Runs on mHandler. Rows are applied only while attached, the current query
                    // filter is reapplied, and the scroll position and first selection are
                    // restored. mUpdating is reset even if applying the rows throws.
                    mHandler.post(() -> {
                        try {
                            if (isAdded()) {
                                mAdapter.clear();
                                mAdapter.addAll(applicationInfoHolders);
                                mAdapter.getFilter().filter(mQuery);

                                recallScrollPosition();
                                preselectFirstItem();
                            }
                        } catch (Exception ignored) {
                        }
                        mUpdating = false;
                    });
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    mUpdating = false;
                }
            }
        }.start();
    }

    /**
     * Installs the distinct APK paths. Items that cannot be installed are dropped unless
     * skipInstallableCheck is set. The button spinner hides 500 ms after the installer callback.
     */
    private void onInstall(@NonNull Collection<AppInfoHolder> applicationInfoHolders,
                           @Nullable ProgressButton button, boolean skipInstallableCheck) {
        // Returns before showing the spinner if the fragment is detached. The spinner is turned on
        // before the paths are collected. Each path comes from the holder's publicSourceDir, which
        // getApplicationInfoHolders set to the scanned file.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (button != null) {
            button.setProgressBarVisible(true);
        }
        MyMasterFragment.removeDuplicates(applicationInfoHolders);
        List<File> apkFiles = new ArrayList<>();
        for (AppInfoHolder applicationInfoHolder : applicationInfoHolders) {
            if (!skipInstallableCheck && !applicationInfoHolder.canInstall(activity)) {
                continue;
            }
            String sourceDir =
                    applicationInfoHolder.getApplicationInfo(activity).publicSourceDir;
            apkFiles.add(new File(sourceDir));
        }
        ApkInstaller.install(activity, apkFiles, true,
                () -> mHandler.postDelayed(() -> {
                    if (button != null) {
                        // The button may no longer be usable when this delayed hide runs; any
                        // exception is ignored.
                        try {
                            button.setProgressBarVisible(false);
                        } catch (Exception ignored) {
                        }
                    }
                }, 500));
    }
}
