/*
 * Builds, on a background thread, the sectioned list of APK files shown by the owning
 * OriginalApksMasterFragment, then hands it to the fragment's adapter through the fragment's
 * handler. Each APK in the app's APK directory is wrapped once in the full list and again in the
 * starred, recently cloned or recently added sections when it qualifies, so one APK can appear
 * several times. Sections are sorted, get a header only when non-empty, and are joined in the
 * order starred, recently cloned, recently added, all. The fragment's mUpdating flag is cleared
 * once the posted UI update has run, or at once if building the list fails.
 */
package com.ralralor.appclones.fragment;

import base.cloner.app.AppInfoHolder;
import app.core.main.ApkPaths;
import app.base.core.util.Logger;

import android.content.Context;

import com.ralralor.appclones.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ApkListLoader extends Thread {
    final OriginalApksMasterFragment fragment;
    /**
     * Optional; it runs on the handler's thread after the adapter is refilled, and only while the
     * fragment is still attached.
     */
    private final Runnable callback;

    public ApkListLoader(OriginalApksMasterFragment fragment, Runnable callback) {
        this.fragment = fragment;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            Context context = this.fragment.getContext();
            List<AppInfoHolder> starredItems = new ArrayList<>();
            List<AppInfoHolder> recentlyClonedItems = new ArrayList<>();
            List<AppInfoHolder> recentlyAddedItems = new ArrayList<>();
            ArrayList allItems = new ArrayList();
            List<String> starredPackageNames = this.fragment.getStarredPackageNames(context);
            List<String> recentlyClonedPackageNames = this.fragment.getRecentlyClonedPackageNames(context);
            // Only files with the apk extension lying directly in the APK directory are listed;
            // subdirectories are not searched.
            for (AppInfoHolder apkItem : this.fragment.getApplicationInfoHolders(FileUtils.listFiles(ApkPaths.getApksDir(context), new String[]{"apk"}, false))) {
                allItems.add(apkItem);
                String packageName = apkItem.packageName;
                if (starredPackageNames.contains(packageName)) {
                    starredItems.add(new StarredApkItem(this, apkItem));
                }
                if (recentlyClonedPackageNames.contains(packageName)) {
                    recentlyClonedItems.add(new RecentlyClonedApkItem(this, apkItem));
                }
                try {
                    // An APK whose info or file cannot be read is logged and left out of the
                    // recently added section, but it stays in the sections it was already added to
                    // above.
                    String apkPath = apkItem.getApplicationInfo(null).publicSourceDir;
                    long timestamp = new File(apkPath).lastModified();
                    // APK files modified within the last two days
                    if (System.currentTimeMillis() - timestamp < 172800000) {
                        recentlyAddedItems.add(new RecentlyAddedApkItem(this, apkItem, timestamp));
                    }
                } catch (Exception e) {
                    Logger.error(OriginalApksMasterFragment.TAG, e);
                }
            }
            if (!starredItems.isEmpty()) {
                Collections.sort(starredItems);
                starredItems.add(0, new AppInfoHolder.HeaderItem(context.getString(R.string.starred)));
            }
            if (!recentlyClonedItems.isEmpty()) {
                Collections.sort(recentlyClonedItems);
                recentlyClonedItems.add(0, new RecentlyClonedApksHeaderItem(this, context.getString(R.string.recently_cloned)));
            }
            if (!recentlyAddedItems.isEmpty()) {
                Collections.sort(recentlyAddedItems, ApkListLoader::compareByTimestamp);
                // keep only the five most recent entries
                List<AppInfoHolder> firstRecentlyAddedItems = recentlyAddedItems.subList(0, Math.min(5, recentlyAddedItems.size()));
                // The sublist is only a view of recentlyAddedItems, so it is copied before the
                // clear below, which would otherwise empty it too.
                firstRecentlyAddedItems = new ArrayList(firstRecentlyAddedItems);
                recentlyAddedItems.clear();
                recentlyAddedItems.addAll(firstRecentlyAddedItems);
                recentlyAddedItems.add(0, new AppInfoHolder.HeaderItem(context.getString(R.string.recently_added)));
            }
            if (!allItems.isEmpty()) {
                Collections.sort(allItems);
                allItems.add(0, new AppInfoHolder.HeaderItem(context.getString(R.string.all_items)));
            }
            // Each block is inserted at index 0, so the block inserted last ends up first:
            // starred, then recently cloned, then recently added, then all.
            allItems.addAll(0, recentlyAddedItems);
            allItems.addAll(0, recentlyClonedItems);
            allItems.addAll(0, starredItems);
            this.fragment.mHandler.post(() -> {
                try {
                    // The fragment may have been detached while the list was being built; in that
                    // case the adapter is left untouched.
                    if (this.fragment.isAdded()) {
                        this.fragment.mAdapter.clear();
                        this.fragment.mAdapter.addAll(allItems);
                        // Re-applies the current search query so that the new data is filtered the
                        // same way as the old.
                        this.fragment.mAdapter.getFilter().filter(this.fragment.mQuery);
                        this.fragment.recallScrollPosition();
                        this.fragment.preselectFirstItem();
                        if (this.callback != null) {
                            this.callback.run();
                        }
                    }
                } catch (Exception e) {
                }
                // Cleared even when the fragment is detached or the update throws, so that a later
                // refresh can start.
                this.fragment.mUpdating = false;
            });
        } catch (Exception e) {
            Logger.error(OriginalApksMasterFragment.TAG, e);
            this.fragment.mUpdating = false;
        }
    }

    // Newest first
    public static int compareByTimestamp(AppInfoHolder item1, AppInfoHolder item2) {
        // Subtracts item1's timestamp from item2's, so the newer item sorts first: with item1 at
        // 1000 and item2 at 2000 the result is 1000, which is positive and places item2 ahead of
        // item1.
        return (int) (((AppInfoHolder.RecentFileItem) item2).timestamp - ((AppInfoHolder.RecentFileItem) item1).timestamp);
    }
}
