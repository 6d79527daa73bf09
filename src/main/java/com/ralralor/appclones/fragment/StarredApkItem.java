/*
 * Starred list entry that wraps an AppInfoHolder and gets its popup from the loader's fragment,
 * with the same save, share and delete actions as the other APK entries.
 */
package com.ralralor.appclones.fragment;

import base.cloner.app.AppInfoHolder;

import android.view.View;
import android.widget.PopupMenu;

import com.ralralor.appclones.activity.MainActivity;

public class StarredApkItem extends AppInfoHolder.StarredAppItem {
    private final ApkListLoader loader;

    public StarredApkItem(ApkListLoader loader, AppInfoHolder entry) {
        super(entry);
        this.loader = loader;
    }

    @Override
    public PopupMenu createPopupMenu(View anchorView, MainActivity activity) {
        return loader.fragment.getPopupMenu(anchorView, activity, this);
    }
}
