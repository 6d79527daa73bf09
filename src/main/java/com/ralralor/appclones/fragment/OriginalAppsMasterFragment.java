/*
 * Master list of installed apps that can serve as clone sources. getAllApps turns the installed
 * application list into sections: starred, recently cloned, the five most recently installed, and
 * all apps. Each section is sorted and gets a header only when non-empty, so one app can appear in
 * several sections. Every item routes its popup menu into a custom action menu offering open,
 * uninstall, app info, save and share, while the contextual action bar offers save and share for
 * several selected items. Uninstalling first asks for confirmation in a dialog that the user can
 * suppress.
 */
package com.ralralor.appclones.fragment;

import base.cloner.app.AppInfoHolder;
import app.core.main.ApkPaths;
import app.core.common.fragment.InstalledAppListFragment;
import app.base.core.util.Logger;
import app.widget.popup.menu.ActionMenuBuilder;
import helpers.ActionModeHelper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;

import com.ralralor.appclones.R;
import com.ralralor.appclones.activity.MainActivity;

import common.preference.DoNotShowAgainDialogBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OriginalAppsMasterFragment extends InstalledAppListFragment {
    public static final String TAG = OriginalAppsMasterFragment.class.getSimpleName();

    public OriginalAppsMasterFragment() {
        // Multi-selection handling for the list; the helper's selectedItems is what save and share
        // receive from the action bar.
        this.mActionModeHelper = new ActionModeHelper() {
            @Override
            public boolean isSelectable(Object item) {
                // Section headers cannot be selected, so only real app items reach save and share.
                return !(item instanceof AppInfoHolder.HeaderItem);
            }

            @Override
            public void onSelectionChanged() {
                // Redraws the list so that each row shows its current selection state.
                OriginalAppsMasterFragment.this.notifyDataSetChanged();
            }

            @Override
            public boolean onCreateActionMode(MenuInflater inflater, Menu menu) {
                inflater.inflate(R.menu.cab_original_apps, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.item_save:
                        OriginalAppsMasterFragment.this.onSave(selectedItems);
                        return true;

                    case R.id.item_share:
                        OriginalAppsMasterFragment.this.onShare(selectedItems);
                        return true;

                    case R.id.item_uninstall:
                        selectAll();
                        return true;

                    default:
                        return false;
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).updateMenuItems();
    }

    @Override
    public int getEmptyViewResId() {
        return R.layout.list_empty_original_apps;
    }

    @Override
    public void onUninstall(final ApplicationInfo applicationInfo) {
        // The dialog and its strings need an attached fragment with a context, so a detached
        // fragment does nothing.
        if (!isAdded()) {
            return;
        }
        Context context = getContext();
        // The inherited uninstall runs only when the user confirms with OK; cancel just closes the
        // dialog.
        new DoNotShowAgainDialogBuilder(context, "dialog_uninstall_original_app_warning", R.string.do_not_show_again)
                .setTitle(R.string.uninstall)
                .setMessage(getString(R.string.uninstall_original_app_warning) + " " +
                        getString(R.string.clones_keep_working_after_uninstall))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> super.onUninstall(applicationInfo))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public boolean allowSave() {
        return true;
    }

    @Override
    public boolean allowShare() {
        return true;
    }

    @Override
    public List<AppInfoHolder> getAllApps() {
        Context context = getContext();
        List<AppInfoHolder> starredItems = new ArrayList<>();
        List<AppInfoHolder> recentlyClonedItems = new ArrayList<>();
        List<AppInfoHolder> recentlyInstalledItems = new ArrayList<>();
        List<AppInfoHolder> allItems = new ArrayList<>();
        List<String> starredPackageNames = getStarredPackageNames(context);
        List<String> recentlyClonedPackageNames = getRecentlyClonedPackageNames(context);
        // A null result leaves allItems empty, so the returned list then has no sections and no
        // headers.
        List<ApplicationInfo> packages = getInstalledApplications();
        if (packages != null) {
            PackageManager pm = context.getPackageManager();
            for (ApplicationInfo applicationInfo : packages) {
                String packageName = applicationInfo.packageName;
                // The core platform package is never listed.
                if ("android".equals(packageName)) {
                    continue;
                }
                // Skipped here are clones, which carry an original package name in their manifest
                // metadata, and disabled apps while system apps are hidden.
                try {
                    // skip apps that are clones themselves
                    if (applicationInfo.metaData != null &&
                            applicationInfo.metaData.containsKey("com.ralralor.appclones.originalPackageName")) {
                        continue;
                    }
                    if (!InstalledAppListFragment.sShowSystemApps && !applicationInfo.enabled) {
                        continue;
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                int versionCode = getVersionCode(applicationInfo);
                // Each wrapper passes itself to getPopupMenu, so the menu acts on the exact item
                // that was tapped, whichever section it is in.
                final AppInfoHolder appItem = new AppInfoHolder(applicationInfo, versionCode, null) {
                    @Override
                    public PopupMenu createPopupMenu(View v, MainActivity activity) {
                        return getPopupMenu(v, activity, this);
                    }
                };
                // Every remaining app goes into allItems, including those also placed in other
                // sections.
                allItems.add(appItem);
                if (starredPackageNames.contains(packageName)) {
                    starredItems.add(new AppInfoHolder.StarredAppItem(appItem) {
                        @Override
                        public PopupMenu createPopupMenu(View v, MainActivity activity) {
                            return getPopupMenu(v, activity, this);
                        }
                    });
                }
                if (recentlyClonedPackageNames.contains(packageName)) {
                    recentlyClonedItems.add(new AppInfoHolder.RecentlyClonedAppItem(appItem) {
                        @Override
                        public PopupMenu createPopupMenu(View v, MainActivity activity) {
                            return getPopupMenu(v, activity, this);
                        }
                    });
                }
                // Null means the app does not count as recently installed, so it gets no entry in
                // that section.
                Long timestamp = InstalledAppListFragment.getRecentlyInstalledTimestamp(pm, applicationInfo);
                if (timestamp != null) {
                    recentlyInstalledItems.add(new AppInfoHolder.RecentAppItem(appItem, timestamp) {
                        @Override
                        public PopupMenu createPopupMenu(View v, MainActivity activity) {
                            return getPopupMenu(v, activity, this);
                        }
                    });
                }
            }
            if (!starredItems.isEmpty()) {
                // Sorting uses the items' natural order; the header is inserted after sorting so
                // that it stays on top.
                Collections.sort(starredItems);
                starredItems.add(0, new AppInfoHolder.HeaderItem(context.getString(R.string.starred)));
            }
            if (!recentlyClonedItems.isEmpty()) {
                Collections.sort(recentlyClonedItems);
                // Unlike the other headers, this one has its own popup with a single entry, which
                // clears the stored recently cloned list and then rebuilds the whole list through
                // updateData.
                recentlyClonedItems.add(0, new AppInfoHolder.HeaderItem(context.getString(R.string.recently_cloned)) {
                    @Override
                    public PopupMenu createPopupMenu(View v, MainActivity activity) {
                        PopupMenu popupMenu = new PopupMenu(activity, v);
                        Menu menu = popupMenu.getMenu();
                        MenuItem clearRecentlyClonedMenuItem = menu.add(R.string.clear_recently_cloned);
                        popupMenu.setOnMenuItemClickListener(item -> {
                            if (item == clearRecentlyClonedMenuItem) {
                                ApkPaths.clearRecentlyCloned(PreferenceManager.getDefaultSharedPreferences(activity));
                                OriginalAppsMasterFragment.this.updateData();
                            }
                            return true;
                        });
                        return popupMenu;
                    }
                });
            }
            if (!recentlyInstalledItems.isEmpty()) {
                Collections.sort(recentlyInstalledItems, OriginalAppsMasterFragment::compareByTimestamp);
                // keep only the five most recent entries
                List<AppInfoHolder> firstRecentlyInstalledItems = recentlyInstalledItems.subList(0, Math.min(5, recentlyInstalledItems.size()));
                // Copied before the clear below, because the sublist is only a view over
                // recentlyInstalledItems.
                firstRecentlyInstalledItems = new ArrayList(firstRecentlyInstalledItems);
                recentlyInstalledItems.clear();
                recentlyInstalledItems.addAll(firstRecentlyInstalledItems);
                recentlyInstalledItems.add(0, new AppInfoHolder.HeaderItem(context.getString(R.string.recently_installed)));
            }
            if (!allItems.isEmpty()) {
                Collections.sort(allItems);
                allItems.add(0, new AppInfoHolder.HeaderItem(context.getString(R.string.all_items)));
            }
            // Inserting at index 0 in this order puts starred first, then recently cloned, then
            // recently installed, then all apps. Example: with 2 starred, none recently cloned, 3
            // recent and 10 apps in total, the result has 3 + 0 + 4 + 11 = 18 entries, headers
            // included.
            allItems.addAll(0, recentlyInstalledItems);
            allItems.addAll(0, recentlyClonedItems);
            allItems.addAll(0, starredItems);
        }
        return allItems;
    }

    // The returned menu only serves as a trigger; showing it opens the custom action menu
    @NonNull
    private PopupMenu getPopupMenu(View anchorView, MainActivity activity, final AppInfoHolder appInfo) {
        // Only show is replaced; the PopupMenu's own menu stays empty and is never displayed.
        return new PopupMenu(activity, anchorView) {
            @Override
            public void show() {
                showPopupMenu(anchorView, appInfo);
            }
        };
    }

    /**
     * Errors, such as a failed lookup of the application info, are logged, and then no menu is
     * shown.
     */
    private void showPopupMenu(View anchorView, AppInfoHolder appInfo) {
        try {
            Context context = getContext();
            ApplicationInfo applicationInfo = appInfo.getApplicationInfo(context);
            ActionMenuBuilder actionMenuBuilder = new ActionMenuBuilder(context);
            actionMenuBuilder.addHeader(R.string.sheet_header_actions);
            actionMenuBuilder.addItem(R.drawable.ic_open_in_new_black_24dp, R.string.open, () -> onLaunch(applicationInfo));
            // Goes through this class's onUninstall, so the confirmation dialog is shown before
            // anything is removed.
            actionMenuBuilder.addItem(R.drawable.ic_clear_black_24dp, R.string.uninstall, () -> onUninstall(applicationInfo));
            actionMenuBuilder.addItem(R.drawable.ic_info_outline_black_24dp, R.string.app_info, () -> onShowAppInfo(applicationInfo));
            actionMenuBuilder.addHeader(R.string.sheet_header_export);
            // Save and share reuse the multi-selection handlers by wrapping the single item in a
            // one-element set.
            actionMenuBuilder.addItem(R.drawable.ic_save_black_24dp, R.string.save, () -> onSave(Collections.singleton(appInfo)));
            actionMenuBuilder.addItem(R.drawable.ic_share_black_24dp, R.string.share, () -> onShare(Collections.singleton(appInfo)));
            actionMenuBuilder.show(anchorView);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    // Newest first
    public static int compareByTimestamp(AppInfoHolder item1, AppInfoHolder item2) {
        // Items must be RecentAppItem.
        return Long.compare(((AppInfoHolder.RecentAppItem) item2).timestamp, ((AppInfoHolder.RecentAppItem) item1).timestamp);
    }
}
