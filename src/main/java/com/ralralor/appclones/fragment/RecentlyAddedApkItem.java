/*
 * List entry for a recently added APK that keeps the ApkListLoader it came from, so the loader's
 * fragment builds its popup through getPopupMenu with save, share and delete acting on this one
 * item.
 */
package com.ralralor.appclones.fragment;

import base.cloner.app.AppInfoHolder;

import android.view.View;
import android.widget.PopupMenu;

import com.ralralor.appclones.activity.MainActivity;

public class RecentlyAddedApkItem extends AppInfoHolder.TimedItem {
    private final ApkListLoader loader;

    public RecentlyAddedApkItem(ApkListLoader loader, AppInfoHolder entry, long timestamp) {
        super(entry, timestamp);
        this.loader = loader;
    }

    @Override
    public PopupMenu createPopupMenu(View anchorView, MainActivity activity) {
        return loader.fragment.getPopupMenu(anchorView, activity, this);
    }
}
