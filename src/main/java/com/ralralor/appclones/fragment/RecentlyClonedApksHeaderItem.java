package com.ralralor.appclones.fragment;

import app.core.main.ApkPaths;
import base.cloner.app.AppInfoHolder;

import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.ralralor.appclones.R;
import com.ralralor.appclones.activity.MainActivity;

/**
 * The recently cloned header row, so it can't be selected. Its popup offers a single item that
 * clears the list.
 */
public class RecentlyClonedApksHeaderItem extends AppInfoHolder.HeaderItem {
    private final ApkListLoader loader;

    public RecentlyClonedApksHeaderItem(ApkListLoader loader, String name) {
        super(name);
        this.loader = loader;
    }

    @Override
    public PopupMenu createPopupMenu(View anchorView, MainActivity activity) {
        PopupMenu popupMenu = new PopupMenu(activity, anchorView);
        final MenuItem clearCacheItem = popupMenu.getMenu().add(R.string.clear_cache);
        popupMenu.setOnMenuItemClickListener(item -> {
            // Compared by identity with the one item added above. Every click, matching or not, is
            // reported as handled.
            if (item == clearCacheItem) {
                // Clears the recently cloned list in the default shared preferences, then reloads
                // the fragment's list.
                ApkPaths.clearRecentlyCloned(PreferenceManager.getDefaultSharedPreferences(activity));
                // The list on screen is built from the preferences, so without this reload the
                // cleared entries would stay until the next refresh.
                loader.fragment.updateData();
            }
            return true;
        });
        return popupMenu;
    }
}
