/*
 * Builds and drives the list of cloned apps on the device. getAllApps scans installed packages and
 * keeps those whose manifest metadata marks them as clones and not hidden. It arranges them into
 * starred, update-available, recently-installed and full sections, each led by a header item. A
 * row click either defers to the base master/detail behaviour in two-pane layout or opens the
 * action menu built in showPopupMenu, whose entries lead to update, launch, data import/export and
 * tool screens. Tool screens are started for result, with the chosen holder kept in
 * mLastApplicationInfoHolder so onActivityResult can update that clone; import/export keeps its
 * helper in mAppDataHelper until its result arrives.
 */
package com.ralralor.appclones.fragment;

import base.cloner.app.AppInfoHolder;
import base.cloner.app.AppInfoHolder.HeaderItem;
import app.core.main.dialog.InfoDialog;
import app.core.common.fragment.InstalledAppListFragment;
import base.cloner.app.fragment.ExportAppDataHelper;
import base.cloner.app.fragment.ImportAppDataHelper;
import base.cloner.app.install.ApkInstallTask;
import app.shared.core.billing.Licensing;
import app.shared.core.billing.products.PremiumFeature;
import app.core.main.ui.ThemeHelper;
import base.cloner.app.util.AppDataHelper;
import app.base.core.util.Logger;
import app.widget.popup.menu.ActionMenuBuilder;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.ralralor.appclones.R;
import com.ralralor.appclones.activity.FileAccessMonitorActivity;
import com.ralralor.appclones.activity.LayoutInspectorActivity;
import com.ralralor.appclones.activity.MainActivity;
import com.ralralor.appclones.activity.ManageBlockedHostsActivity;
import com.ralralor.appclones.activity.PreferencesEditorActivity;

import helpers.ActionModeHelper;
import helpers.PackageUtils;
import common.preference.DoNotShowAgainDialogBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Relies on the inherited members mActionModeHelper, mMasterDetailFragment and mHandler, and on
 * the base onListItemClick for the detail pane.
 */
public class ClonedAppsMasterFragment extends InstalledAppListFragment {
    public static final String TAG = ClonedAppsMasterFragment.class.getSimpleName();

    // reqcode: 0x00000001
    public static final int REQUEST_CODE_EXPORT_IMPORT_APP_DATA = 1;
    // reqcode: 0x00000002
    public static final int REQUEST_CODE_UPDATE_REQUIRED = 2;

    /**
     * Result code a tool screen returns to ask for the remembered clone to be updated; 1 equals
     * Activity.RESULT_FIRST_USER, so it cannot clash with RESULT_OK (-1) or RESULT_CANCELED (0).
     */
    public static final int RESULT_UPDATE_REQUIRED = 1;

    public static final String FILE_EXTENSION_APP_DATA = "data";

    /**
     * onActivityResult passes results with REQUEST_CODE_EXPORT_IMPORT_APP_DATA to this helper only
     * while it is non-null, then clears it; null means no data transfer is waiting.
     */
    public AppDataHelper mAppDataHelper;
    /**
     * Holder of the clone whose tool screen was opened last, read when a tool returns
     * RESULT_UPDATE_REQUIRED; only one is kept, so opening a second tool before the first returns
     * replaces it.
     */
    public AppInfoHolder mLastApplicationInfoHolder;

    /**
     * Installs the multi-select helper: header rows cannot be selected, and save, share and update
     * act on the helper's selectedItems.
     */
    public ClonedAppsMasterFragment() {
        this.mActionModeHelper = new ActionModeHelper() {
            // Captured in onCreateActionMode and read in onActionModeDestroyed, so a destroy must
            // follow a create on the same helper or the lookup hits null.
            private Menu menu;

            @Override
            public boolean isSelectable(Object o) {
                return !(o instanceof HeaderItem);
            }

            @Override
            public void onActionModeDestroyed() {
                this.menu.findItem(R.id.menu_item_update).setVisible(true);
                // Rebinds the list once the selection mode ends.
                ClonedAppsMasterFragment.this.notifyDataSetChanged();
            }

            @Override
            public boolean onCreateActionMode(MenuInflater menuInflater, Menu menu) {
                this.menu = menu;
                menuInflater.inflate(R.menu.cab_cloned_apps_actions, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_item_save:
                        ClonedAppsMasterFragment.this.onSave(selectedItems);
                        return true;
                    case R.id.menu_item_select_all:
                        selectAll();
                        return true;
                    case R.id.menu_item_share:
                        ClonedAppsMasterFragment.this.onShare(selectedItems);
                        return true;
                    case R.id.menu_item_update:
                        // A selection update passes installAll as false, unlike the section
                        // header's update-all click.
                        ClonedAppsMasterFragment.this.onUpdate(selectedItems, false);
                        return true;
                    default:
                        return false;
                }
            }
        };
    }

    @Override
    public int getEmptyViewResId() {
        return R.layout.list_empty_cloned_apps;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The cast requires the host activity to be MainActivity and throws ClassCastException
        // otherwise; the same holds for every other MainActivity cast here.
        super.onCreate(bundle);
        ((MainActivity) getActivity()).updateMenuItems();
    }

    /**
     * Returns the flat adapter list in the order starred, updatable, recently installed, all
     * clones, with each non-empty section headed by a HeaderItem and empty sections left out. A
     * clone can therefore appear up to four times, each time wrapped in a different item type.
     * Example: 2 starred, 1 updatable, 7 recent and 10 clones give 3 + 2 + 6 + 11 = 22 entries.
     */
    @Override
    public List<AppInfoHolder> getAllApps() {
        Context context = getContext();
        List<AppInfoHolder> starredItems = new ArrayList<AppInfoHolder>();
        final List<AppInfoHolder> updateItems = new ArrayList<>();
        List<AppInfoHolder> recentlyInstalledItems = new ArrayList<AppInfoHolder>();
        List<AppInfoHolder> allItems = new ArrayList<AppInfoHolder>();
        final List<String> starredPackageNames = getStarredPackageNames(context);
        List<ApplicationInfo> installedApplications = getInstalledApplications();
        // With no package list the method returns early, before the badge or the rate prompt are
        // touched.
        if (installedApplications == null) {
            return allItems;
        }
        PackageManager packageManager = context.getPackageManager();
        for (ApplicationInfo applicationInfo : installedApplications) {
            // The platform's own package is skipped before any metadata is read.
            if ("android".equals(applicationInfo.packageName)) {
                // nop
            } else {
                // Each app gets its own try, so an exception is logged and the scan moves on;
                // items already added for that app stay in their lists.
                try {
                    if (applicationInfo.metaData != null) {
                        if (applicationInfo.metaData.containsKey("com.ralralor.appclones.originalPackageName")) {
                            // getBoolean yields false when the key is absent, so clones without
                            // the hide flag are listed.
                            if (!applicationInfo.metaData.getBoolean("com.ralralor.appclones.hideFromClonedApps")) {
                                int versionCode = getVersionCode(applicationInfo);
                                // Base holder for the full section; its popup request is routed to
                                // this fragment's action menu.
                                final AppInfoHolder appInfoHolder = new AppInfoHolder(applicationInfo, versionCode, null) {
                                    @Override
                                    public PopupMenu buildPopupMenu(View view, MainActivity mainActivity) {
                                        return ClonedAppsMasterFragment.this.getPopupMenu(view, mainActivity, this);
                                    }
                                };
                                allItems.add(appInfoHolder);
                                if (appInfoHolder.isUpdateAvailable(context)) {
                                    // The update row's click updates only this clone.
                                    updateItems.add(new AppInfoHolder.UpdateAction(appInfoHolder) {

                                        @Override
                                        public String getLabel() {
                                            return context.getString(R.string.update);
                                        }

                                        @Override
                                        public void onClick(View view) {
                                            ClonedAppsMasterFragment.this.onUpdate(appInfoHolder);
                                        }
                                    });
                                }
                                // Starred status comes from the package-name list read once before
                                // the loop.
                                if (starredPackageNames.contains(applicationInfo.packageName)) {
                                    starredItems.add(new AppInfoHolder.StarredAppItem(appInfoHolder) {
                                        @Override
                                        public PopupMenu buildPopupMenu(View view, MainActivity mainActivity) {
                                            return ClonedAppsMasterFragment.this.getPopupMenu(view, mainActivity, this);
                                        }
                                    });
                                }
                                // A null timestamp means the app does not count as recently
                                // installed; the timestamp kept here is what compareByRecency
                                // sorts on.
                                Long timestamp = InstalledAppListFragment.getRecentlyInstalledTimestamp(packageManager, applicationInfo);
                                if (timestamp != null) {
                                    recentlyInstalledItems.add(new AppInfoHolder.RecentAppItem(appInfoHolder, timestamp) {
                                        @Override
                                        public PopupMenu buildPopupMenu(View view, MainActivity mainActivity) {
                                            return ClonedAppsMasterFragment.this.getPopupMenu(view, mainActivity, this);
                                        }
                                    });
                                }
                            }

                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        }
        MainActivity mainActivity = (MainActivity) getActivity();
        // Set before the header is inserted, so the badge counts only updatable clones.
        mainActivity.setClonedAppsBadge(updateItems.size());
        if (updateItems.isEmpty()) {
            // nop
        } else {
            Collections.sort(updateItems);
            final AppInfoHolder.HeaderItem headerItem = new AppInfoHolder.HeaderItem(context.getString(R.string.update_available_apps)) {
                @Override
                public boolean isHeader() {
                    return true;
                }

                @Override
                public String getLabel() {
                    return context.getString(R.string.update_all);
                }

                @Override
                public void onClick(View view) {
                    ClonedAppsMasterFragment.this.onUpdate(updateItems, true);
                }
            };
            // The header is added after sorting, so it always stays first; its click updates every
            // holder in updateItems. That list is the same one the header sits in, so onUpdate
            // receives the header too and passes installAll as true.
            updateItems.add(0, headerItem);
        }
        if (starredItems.isEmpty()) {
            // nop
        } else {
            Collections.sort(starredItems);
            starredItems.add(0, new AppInfoHolder.HeaderItem(context.getString(R.string.starred_apps)));
        }
        if (recentlyInstalledItems.isEmpty()) {
            // nop
        } else {
            // Newest first: the comparator puts the later timestamp ahead. After the cut the list
            // is rebuilt in place, so recentlyInstalledItems keeps only those entries plus a
            // header at index 0.
            Collections.sort(recentlyInstalledItems, ClonedAppsMasterFragment::compareByRecency);
            // only the five most recently installed clones are listed
            List<AppInfoHolder> recentSubList = recentlyInstalledItems.subList(0, Math.min(5, recentlyInstalledItems.size()));
            // The sublist is a view backed by recentlyInstalledItems, so it is copied before
            // recentlyInstalledItems is cleared. Clearing the backing list would otherwise empty
            // the view too.
            List<AppInfoHolder> firstRecentlyInstalledItems = new ArrayList<AppInfoHolder>(recentSubList);
            recentlyInstalledItems.clear();
            recentlyInstalledItems.addAll(firstRecentlyInstalledItems);
            recentlyInstalledItems.add(0, new AppInfoHolder.HeaderItem(context.getString(R.string.recently_installed)));
        }
        if (allItems.isEmpty()) {
            // nop
        } else {
            Collections.sort(allItems);
            allItems.add(0, new AppInfoHolder.HeaderItem(context.getString(R.string.cloned_apps)));
        }
        // Each addAll inserts at index 0, so later calls land in front: updates end up before
        // recent items, and starred items end up first.
        allItems.addAll(0, recentlyInstalledItems);
        allItems.addAll(0, updateItems);
        allItems.addAll(0, starredItems);
        // The rate prompt receives the final size, headers included.
        mainActivity.showRateCompanionAppIfNeeded(allItems.size());
        return allItems;
    }

    @Override
    public void onListItemClick(View view, AppInfoHolder appInfoHolder) {
        // In two-pane layout the base class handles the click; in single-pane layout the row opens
        // the action menu anchored on its overflow view.
        if (this.mMasterDetailFragment.isTwoPane()) {
            super.onListItemClick(view, appInfoHolder);
            return;
        }
        showPopupMenu(view.findViewById(R.id.item_overflow), appInfoHolder);
    }

    /**
     * Sorts newest first by swapping the arguments to Long.compare: for timestamps 100 and 200 the
     * result is positive, so the item with 200 comes first. Both arguments must be RecentAppItem
     * instances or the casts throw ClassCastException.
     */
    public static int compareByRecency(AppInfoHolder ai1, AppInfoHolder ai2) {
        long time1 = ((AppInfoHolder.RecentAppItem) ai1).timestamp;
        long time2 = ((AppInfoHolder.RecentAppItem) ai2).timestamp;
        return Long.compare(time2, time1);
    }

    /**
     * Returns a PopupMenu whose show() opens this fragment's action menu for the given holder at
     * the same anchor view instead of the platform menu.
     */
    @NonNull
    private PopupMenu getPopupMenu(View view, MainActivity mainActivity, AppInfoHolder appInfoHolder) {
        return new PopupMenu(mainActivity, view) {
            @Override
            public void show() {
                ClonedAppsMasterFragment.this.showPopupMenu(view, appInfoHolder);
            }
        };
    }

    /**
     * Does nothing once the fragment is detached; otherwise updates just this clone with
     * installAll false.
     */
    private void onUpdate(AppInfoHolder appInfoHolder) {
        if (!isAdded()) {
            // nop
        } else {
            onUpdate(Collections.singletonList(appInfoHolder), false);
        }
    }

    /**
     * installAll is true only for the update-all header click. The collection goes through
     * MyMasterFragment.removeDuplicates before ApkInstallTask gets it along with the current
     * activity.
     */
    private void onUpdate(final Collection<AppInfoHolder> appInfoHolders, boolean installAll) {
        if (!isAdded()) {
            // nop
        } else {
            MyMasterFragment.removeDuplicates(appInfoHolders);
            FragmentActivity activity = getActivity();
            new ApkInstallTask(activity, appInfoHolders, installAll).start();
        }
    }

    private void showPopupMenu(View view, final AppInfoHolder appInfoHolder) {
        // Everything after this declaration sits inside the try, so any failure while building the
        // menu is logged and no menu is shown.
        boolean updateVirtual;
        try {
            Context context = view.getContext();
            final ApplicationInfo applicationInfo = appInfoHolder.getApplicationInfo(context);
            Integer versionCode = appInfoHolder.versionCode;
            // The top update entry needs a known version code, neither null nor -1, and an
            // available update.
            boolean updateAction = versionCode != null && versionCode != -1 && appInfoHolder.isUpdateAvailable(context);
            // The bottom update entry is offered instead when no update is available but the
            // version code is known and the device runs API 28 or newer; because of the negation
            // the two flags are never both true.
            updateVirtual = !updateAction && versionCode != null && versionCode != -1 && Build.VERSION.SDK_INT >= 28;
            final boolean isTwoPane = this.mMasterDetailFragment.isTwoPane();
            ActionMenuBuilder actionMenuBuilder = new ActionMenuBuilder(context);
            actionMenuBuilder.addHeader(R.string.header_clone_detail_actions);
            if (updateAction) {
                actionMenuBuilder.addItem(R.drawable.ic_refresh_black_24dp, R.string.update,
                        () -> ClonedAppsMasterFragment.this.onUpdate(appInfoHolder)
                );
            }
            // Launch, uninstall, app info and report issue are always listed, and each acts on the
            // ApplicationInfo resolved when the menu was built.
            actionMenuBuilder.addItem(R.drawable.ic_open_in_new_black_24dp, R.string.launch,
                    () -> ClonedAppsMasterFragment.this.onLaunch(applicationInfo)
            );
            actionMenuBuilder.addItem(R.drawable.ic_clear_black_24dp, R.string.uninstall,
                    () -> ClonedAppsMasterFragment.this.onUninstall(applicationInfo)
            );
            actionMenuBuilder.addItem(R.drawable.ic_info_outline_black_24dp, R.string.app_info,
                    () -> ClonedAppsMasterFragment.this.onShowAppInfo(applicationInfo)
            );
            actionMenuBuilder.addItem(
                    R.drawable.ic_bug_report_black_24dp,
                    R.string.report_issue,
                    () -> ClonedAppsMasterFragment.this.onReportAppIssue(applicationInfo)
            );
            // Added only in single-pane layout, where a row click does not reach the base handler;
            // here the base onListItemClick runs through mHandler after a 100 ms delay.
            if (!isTwoPane) {
                actionMenuBuilder.addItem(
                        R.drawable.ic_settings_black_24dp,
                        R.string.settings,
                        () -> {
                            mHandler.postDelayed(() -> super.onListItemClick(view, appInfoHolder), 100L);
                        }
                );
            }
            CharSequence layoutInspectorTitle = context.getString(R.string.layout_inspector);
            // The layout inspector title is highlighted only when the app's own version name
            // equals this exact string.
            if ("1.5.25".equals(PackageUtils.getVersionName(context))) {
                layoutInspectorTitle = ThemeHelper.highlight(context, layoutInspectorTitle);
            }
            actionMenuBuilder.addHeader(R.string.header_clone_detail_tools);
            // Export and import take the ApplicationInfo, while the tool entries below take the
            // holder so it can be remembered for a later update.
            actionMenuBuilder.addItem(R.drawable.ic_export_black_24dp, R.string.export_app_data, () -> {
                onExportAppData(applicationInfo);
            });
            actionMenuBuilder.addItem(R.drawable.ic_import_black_24dp, R.string.import_app_data, () -> {
                onImportAppData(applicationInfo);
            });
            actionMenuBuilder.addHeader(0);
            actionMenuBuilder.addItem(R.drawable.ic_settings_applications_black_24dp, R.string.preferences_editor, () -> {
                onPreferencesEditor(appInfoHolder);
            });
            actionMenuBuilder.addItem(R.drawable.ic_security_network_black_24dp, R.string.manage_blocked_hosts, () -> {
                onManageBlockedHosts(appInfoHolder);
            });
            actionMenuBuilder.addItem(R.drawable.ic_file_eye_black_24dp, R.string.file_access_monitor, () -> {
                onFileAccessMonitor(appInfoHolder);
            });
            actionMenuBuilder.addLabeledItem(R.drawable.ic_file_tree, layoutInspectorTitle, () -> {
                onLayoutInspector(appInfoHolder);
            }, true);
            actionMenuBuilder.addHeader(R.string.header_clone_detail_export);
            // Save and share wrap the single holder in a set and reach the same methods the
            // multi-select mode uses.
            actionMenuBuilder.addItem(R.drawable.ic_save_black_24dp, R.string.save, () -> {
                onSave(Collections.singleton(appInfoHolder));
            });
            actionMenuBuilder.addItem(R.drawable.ic_share_black_24dp, R.string.share, () -> {
                onShare(Collections.singleton(appInfoHolder));
            });
            // Extract-original is offered only for clones whose holder has its original APK.
            if (appInfoHolder.hasOriginalApk) {
                actionMenuBuilder.addHeader(0);

                actionMenuBuilder.addItem(R.drawable.ic_content_save_move_black, R.string.extract_original_app, () -> {
                    onExtractOriginalApp(appInfoHolder);
                });
            }
            if (updateVirtual) {
                actionMenuBuilder.addHeader(0);
                actionMenuBuilder.addItem(R.drawable.ic_refresh_black_24dp, R.string.update, () -> {
                    onUpdate(appInfoHolder);
                });
            }
            actionMenuBuilder.show(view);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * 导入数据
     */
    private void onImportAppData(ApplicationInfo applicationInfo) {
        // Without an activity no dialog is shown.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }

        // Import and export pass the same key string for the do-not-show-again choice.
        new DoNotShowAgainDialogBuilder(getActivity(), "export_import_app_data_info", R.string.do_not_show_again)
                .setTitle(R.string.import_app_data)
                .setMessage(R.string.android_data_directory_will_be_overwritten)

                // 导入
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                    // The premium check runs when OK is pressed, not before the dialog opens;
                    // without the feature an info dialog takes the place of the import.
                    if (!Licensing.getInstance(mainActivity).hasFeature(PremiumFeature.class, false)) {
                        new InfoDialog(mainActivity, R.string.import_app_data, R.string.app_settings_premium_feature_info, null)
                                .show();
                        return;
                    }

                    MainActivity mainActivity2 = (MainActivity) getActivity();
                    // Kept in mAppDataHelper so onActivityResult can hand it the later result;
                    // nothing starts unless prepare() returns true, and the mode is set before
                    // importData runs.
                    mAppDataHelper = new ImportAppDataHelper(this, mainActivity2, applicationInfo, applicationInfo);

                    if (mAppDataHelper.prepare()) {
                        try {
                            mAppDataHelper.mode = AppDataHelper.AppDataMode.IMPORT;
                            mAppDataHelper.importData();
                        } catch (Exception e) {
                            // A failure after prepare is logged and shown as a toast on the
                            // helper's activity; mAppDataHelper is not cleared here.
                            Logger.error(TAG, e);
                            ThemeHelper.showToast(mAppDataHelper.activity, R.string.a_problem_has_occurred, true);
                        }
                    }
        }).show();
    }

    /**
     * 导出app数据
     */
    private void onExportAppData(ApplicationInfo applicationInfo) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }

        FragmentActivity activity = getActivity();
        DoNotShowAgainDialogBuilder dialog = new DoNotShowAgainDialogBuilder(activity, "export_import_app_data_info", R.string.do_not_show_again);
        dialog.setTitle(R.string.export_app_data)
                .setMessage(R.string.android_data_directory_will_be_overwritten)
                // 导出
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                    // Same gate and flow as import, except the helper is an ExportAppDataHelper
                    // and exportData receives the name from the helper's applicationInfo.
                    if (!Licensing.getInstance(mainActivity).hasFeature(PremiumFeature.class, false)) {
                        new InfoDialog(mainActivity, R.string.export_app_data, R.string.app_settings_premium_feature_info, null)
                                .show();
                        return;
                    }

                    MainActivity mainActivity2 = (MainActivity) getActivity();
                    mAppDataHelper = new ExportAppDataHelper(this, mainActivity2, applicationInfo, applicationInfo);

                    if (mAppDataHelper.prepare()) {
                        try {
                            mAppDataHelper.mode = AppDataHelper.AppDataMode.EXPORT;
                            mAppDataHelper.exportData(mAppDataHelper.applicationInfo.name);
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                            ThemeHelper.showToast(mAppDataHelper.activity, R.string.a_problem_has_occurred, true);
                        }
                    }
        }).show();
    }

    /**
     * title is a string resource id. The update button wraps the ApplicationInfo in a one-element
     * list and starts an ApkInstallTask with null as its third argument.
     */
    public final void showUpdateDialog(int title, ApplicationInfo applicationInfo) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(R.string.use_update_function_instead)
                .setPositiveButton(R.string.update, (dialog, which) -> {
                    // The dialog can still be clicked after the fragment is detached; such a click
                    // is ignored.
                    if (!isAdded()) {
                        return;
                    }

                    List applicationInfos = Collections.singletonList(applicationInfo);
                    ApkInstallTask task = new ApkInstallTask(getActivity(), applicationInfos, null);
                    task.start();
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private void onPreferencesEditor(AppInfoHolder holder) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }

        // 保存变更的AppInfoHolder
        this.mLastApplicationInfoHolder = holder;

        // 运行编辑器
        Intent preferencesEditorIntent = new Intent(mainActivity, PreferencesEditorActivity.class);
        preferencesEditorIntent.putExtra("package_name", holder.packageName);
        startActivityForResult(preferencesEditorIntent, REQUEST_CODE_UPDATE_REQUIRED);
    }

    private void onManageBlockedHosts(AppInfoHolder holder) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }

        // 保存变更的AppInfoHolder
        this.mLastApplicationInfoHolder = holder;

        Intent manageBlockedHostsIntent = new Intent(mainActivity, ManageBlockedHostsActivity.class);
        manageBlockedHostsIntent.putExtra("package_name", holder.packageName);
        startActivityForResult(manageBlockedHostsIntent, REQUEST_CODE_UPDATE_REQUIRED);
    }

    private void onFileAccessMonitor(AppInfoHolder holder) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }

        // 保存变更的AppInfoHolder
        this.mLastApplicationInfoHolder = holder;

        Intent fileAccessMonitorIntent = new Intent(mainActivity, FileAccessMonitorActivity.class);
        fileAccessMonitorIntent.putExtra("package_name", holder.packageName);
        startActivityForResult(fileAccessMonitorIntent, REQUEST_CODE_UPDATE_REQUIRED);
    }

    /**
     * 运行布局检查器
     */
    private void onLayoutInspector(AppInfoHolder holder) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }

        // The premium check comes before the holder is stored, so a refused request leaves
        // mLastApplicationInfoHolder unchanged.
        Licensing licensing = Licensing.getInstance(mainActivity);
        boolean premium = licensing.hasFeature(PremiumFeature.class, false);

        if (!premium) {
            new InfoDialog(mainActivity, R.string.layout_inspector, R.string.app_settings_premium_feature_info, "https://blog.example/2019/08/11/layout-inspector/")
                    .show();
            return;
        }

        // 保存变更的AppInfoHolder
        this.mLastApplicationInfoHolder = holder;

        Intent previewIntent = new Intent(mainActivity, LayoutInspectorActivity.class);
        previewIntent.putExtra("package_name", holder.packageName);
        startActivityForResult(previewIntent, REQUEST_CODE_UPDATE_REQUIRED);
    }

    /**
     * While detached, results are dropped entirely, and super is not called either.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            // nop
        } else {
            try {
                // A data result goes to the pending helper once; the field is then cleared so a
                // later result cannot reach a finished helper.
                if (requestCode == REQUEST_CODE_EXPORT_IMPORT_APP_DATA && mAppDataHelper != null) {
                    mAppDataHelper.handleActivityResult(resultCode, data);
                    this.mAppDataHelper = null;
                } else if (requestCode == REQUEST_CODE_UPDATE_REQUIRED &&
                        resultCode == RESULT_UPDATE_REQUIRED) {
                    // Updates the clone remembered by the most recently opened tool screen.
                    onUpdate(this.mLastApplicationInfoHolder);
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
            // super runs after the local handling, including after a logged exception.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
