/*
 * Base list fragment for the app-list tabs: each subclass fills the list through updateData and
 * may supply a local broadcast filter that triggers a refresh. onCreate reads the fragment tag to
 * pick which MainActivity tab's MasterDetailFragment it drives, then builds the row adapter. It
 * also registers the optional update receiver and posts the first updateData. A row click either
 * toggles the row in a running action-mode selection or opens that row in the master-detail
 * fragment. Broadcasts are debounced before data is reloaded. The original APK embedded in an
 * installed package can be saved, shared or added to the APK list.
 */
package com.ralralor.appclones.fragment;

import base.cloner.app.AppInfoHolder;
import app.core.main.ApkPaths;
import appcloner.core.app.dialog.ApkTask;
import appcloner.core.app.master.ApkTaskRef;
import appcloner.core.app.master.MasterDetailFragment;
import app.core.main.ui.ThemeHelper;
import app.core.main.util.FileChooser;
import app.base.core.util.Logger;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageItemInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralralor.appclones.R;
import com.ralralor.appclones.activity.MainActivity;
import com.ralralor.appclones.ui.ProgressButton;
import com.wang.avi.AVLoadingIndicatorView;

import helpers.ActionModeCallback;
import helpers.ActionModeHelper;
import helper.AppGlobals;
import helpers.DimensionUtils;
import common.UiUtils;
import helpers.IconCache;
import helpers.PackageUtils;
import helpers.RetryRunnable;
import helpers.TempDirHolder;
import helpers.ViewUtils;
import helpers.fragment.BaseListFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.tukaani.xz.XZInputStream;

public abstract class MyMasterFragment extends BaseListFragment {
    public static final String TAG = MyMasterFragment.class.getSimpleName();

    /**
     * Passed to FileChooser.saveFile in onSave and matched by the result listener registered
     * there, so both must keep the same value.
     */
    public static final int REQUEST_CODE_SAVE_FILE = 0;

    public final Handler mHandler = new Handler();
    /**
     * Icon size in pixels, 48dp computed in onCreate; it stays 0 until then, so icon loads made
     * earlier get a zero size.
     */
    public int mIconSize;
    public ArrayAdapter<AppInfoHolder> mAdapter;
    public final ViewUtils.ScrollPosition mScrollPosition = new ViewUtils.ScrollPosition(this);
    /**
     * Chosen in onCreate from the fragment tag; it stays null if the tag is empty or matches none
     * of the four prefixes.
     */
    public MasterDetailFragment<?, ?> mMasterDetailFragment;
    public ActionModeHelper<AppInfoHolder> mActionModeHelper;
    /**
     * Last text typed or submitted in the search view; it is passed to the adapter's filter each
     * time it changes.
     */
    public String mQuery;
    /**
     * Non-null only when getUpdateReceiverIntentFilter returned a filter, which is how onDestroy
     * knows whether to unregister.
     */
    public LocalBroadcastManager mLocalBroadcastManager;

    public boolean mUpdating;

    public boolean isUpdating() {
        return mUpdating;
    }

    public void notifyDataSetChanged() {
        // mAdapter is null before onCreate, and also when onCreate returned early for an empty
        // tag.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returning null means no local broadcast receiver is registered, and onDestroy then has
     * nothing to unregister.
     */
    public IntentFilter getUpdateReceiverIntentFilter() {
        return null;
    }

    /**
     * Returns a fresh list that is never null; on any error the error is logged and whatever was
     * added so far is returned, normally an empty list.
     */
    public List<String> getStarredPackageNames(Context context) {
        List<String> packageNames = new ArrayList<>();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            packageNames.addAll(ApkPaths.getStarredApps(prefs));
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return packageNames;
    }

    /**
     * Same contract as getStarredPackageNames, reading the recent list instead: a fresh, non-null
     * list, left empty if reading fails.
     */
    public List<String> getRecentlyClonedPackageNames(Context context) {
        List<String> packageNames = new ArrayList<>();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            packageNames.addAll(ApkPaths.getRecent(prefs));
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return packageNames;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String tag = getTag();
        // An early return here leaves mAdapter, the receiver and mMasterDetailFragment unset, so
        // the later null checks on mAdapter matter.
        if (TextUtils.isEmpty(tag)) {
            Logger.warn(TAG, "onCreate; tag not available");
            return;
        }
        // The tag prefix, such as the simple class name followed by anything, selects which tab's
        // MasterDetailFragment this list feeds; the first matching branch wins.
        if (tag.startsWith(OriginalAppsMasterFragment.class.getSimpleName())) {
            mMasterDetailFragment = ((MainActivity) getActivity()).getOriginalAppsTab();
        } else if (tag.startsWith(OriginalApksMasterFragment.class.getSimpleName())) {
            mMasterDetailFragment = ((MainActivity) getActivity()).getOriginalApksTab();
        } else if (tag.startsWith(ClonedAppsMasterFragment.class.getSimpleName())) {
            mMasterDetailFragment = ((MainActivity) getActivity()).getClonedAppsTab();
        } else if (tag.startsWith(ClonedApksMasterFragment.class.getSimpleName())) {
            mMasterDetailFragment = ((MainActivity) getActivity()).getClonedApksTab();
        }

        final MainActivity activity = (MainActivity) getActivity();

        mIconSize = UiUtils.dpToPx(activity, 48);

        final Typeface typeface = Typeface.create("sans-serif", Typeface.NORMAL);

        // Computed once here and captured by the adapter: false on tablets, true otherwise.
        boolean allEnabled = !AppGlobals.isTablet(getContext());

        List<AppInfoHolder> items = new ArrayList<>();
        // Each row shows a title, an optional subtitle and icon, an optional action button and a
        // popup-menu button. Any exception while binding is logged and replaced by an empty View.
        mAdapter = new ArrayAdapter<AppInfoHolder>(activity, R.layout.list_item_app, R.id.text, items) {
            @Override
            public boolean areAllItemsEnabled() {
                return allEnabled;
            }

            @Override
            public boolean isEnabled(int position) {
                try {
                    // Header rows report disabled so the ListView does not treat them as
                    // clickable; an out-of-range position gives false instead of throwing.
                    return !(getItem(position) instanceof AppInfoHolder.HeaderItem);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    return false;
                }
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                try {
                    View itemView = super.getView(position, convertView, parent);

                    final TextView textView = itemView.findViewById(R.id.text);
                    textView.setAllCaps(false);
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    textView.setBackgroundDrawable(null);

                    AppInfoHolder item = getItem(position);
                    PackageItemInfo itemInfo = item.getApplicationInfo(getContext());
                    if (itemInfo != null) {
                        String title = itemInfo.name;
                        Integer totalClones = item.totalClones;
                        CharSequence text = title;
                        // A positive clone count is appended after a bullet, for example title
                        // "Maps" with totalClones 3 shows "Maps • 3"; a null or zero count shows
                        // the title alone.
                        if (totalClones != null && totalClones > 0) {
                            text = title + " \u2022 " + totalClones;
                        }
                        String subTitle = item.subtitle;
                        // The subtitle goes on a second line in small, HTML-escaped text inside
                        // parentheses, and only when it differs from the title.
                        if (subTitle != null && !title.equals(subTitle)) {
                            textView.setText(TextUtils.concat(text, "\n", Html.fromHtml("(<small>" + Html.escapeHtml(subTitle) + "</small>)")));
                        } else {
                            textView.setText(text);
                        }

                        // the icon is loaded once and kept on the item
                        try {
                            if (item.icon == null) {
                                item.icon = IconCache.get(activity).load(item.packageName, mIconSize);
                            }
                            // The cached drawable is rescaled to mIconSize on every bind; only the
                            // load itself is skipped once item.icon is set.
                            Drawable icon = PackageUtils.scaleIcon(activity, item.icon, mIconSize);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
                            } else {
                                textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                            }
                        } catch (Exception e) {
                            // A failed icon load or scale clears the row's drawables, so a
                            // recycled view does not keep another app's icon.
                            Logger.error(TAG, e);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                            } else {
                                textView.setCompoundDrawablesWithIntrinsicBounds((Drawable) null, null, null, null);
                            }
                        }
                        textView.setCompoundDrawablePadding(UiUtils.dpToPx(activity, 16));
                        textView.setTextAppearance(activity, android.R.style.TextAppearance);

                        // Subclass-specific binding happens last for app rows, after the common
                        // text and icon, so it can override them.
                        mMasterDetailFragment.bindItemView(item, itemView, false);
                    } else {
                        // Rows without application info are styled as small section labels in the
                        // primary dark color with no icon and no background.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                            textView.setCompoundDrawablesWithIntrinsicBounds((Drawable) null, null, null, null);
                        } else {
                            textView.setCompoundDrawablesWithIntrinsicBounds((Drawable) null, null, null, null);
                        }
                        textView.setTextAppearance(activity, android.R.style.TextAppearance_Small);
                        textView.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                        textView.setTypeface(typeface, Typeface.NORMAL);
                        itemView.setBackgroundDrawable(null);
                    }

                    final ProgressButton progressButton = itemView.findViewById(R.id.button);
                    String buttonTitle = item.getButtonTitle();
                    // A null button title hides the button; otherwise the item itself becomes the
                    // click listener and decides the primary style.
                    if (buttonTitle != null) {
                        progressButton.setVisibility(View.VISIBLE);
                        progressButton.setText(buttonTitle);
                        progressButton.setOnClickListener(item);
                        progressButton.setPrimaryButton(item.isPrimaryButton());
                    } else {
                        progressButton.setVisibility(View.GONE);
                    }

                    itemView.findViewById(R.id.spinner).setVisibility(View.GONE);

                    View menuButton = itemView.findViewById(R.id.menu_button);
                    DimensionUtils.setViewAlpha(menuButton, item instanceof AppInfoHolder.HeaderItem ? 0 : 8);
                    final PopupMenu menu = item.createPopupMenu(menuButton, activity);
                    if (menu != null) {
                        // Rows with a popup menu size the button to its content. Tapping it shows
                        // the menu and ends any running action mode, and errors from either are
                        // ignored.
                        menuButton.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        menuButton.setOnClickListener(v -> {
                            try {
                                menu.show();
                                if (mActionModeHelper != null) {
                                    mActionModeHelper.finish();
                                }
                            } catch (Exception e) {
                            }
                        });
                    } else {
                        // Zero width collapses the menu button without removing it, so the lookups
                        // by id above still find it on a recycled view.
                        menuButton.getLayoutParams().width = 0;
                    }

                    // Selected rows get the selected background; every other row is reset, so a
                    // recycled selected view does not keep it.
                    if ((mActionModeHelper != null) && mActionModeHelper.selectedItems.contains(item)) {
                        itemView.setBackgroundResource(R.drawable.background_list_selected);
                    } else {
                        itemView.setBackgroundDrawable(null);
                    }

                    return itemView;
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    Context context = getContext();
                    return new View(context);
                }
            }
        };
        setListAdapter(mAdapter);

        // Subclasses opt in by overriding getUpdateReceiverIntentFilter; the base version returns
        // null and no receiver is registered.
        IntentFilter intentFilter = getUpdateReceiverIntentFilter();
        if (intentFilter != null) {
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(activity);
            // Registered in onCreate and unregistered in onDestroy, so it also stays while the
            // view is destroyed and recreated.
            mLocalBroadcastManager.registerReceiver(mUpdateReceiver, intentFilter);
        }

        String fragmentName = getClass().getSimpleName();

        Logger.debug(TAG, "onCreate; calling updateDataDelayed(); fragment: " + fragmentName);
        // Posted rather than called directly, so updateData runs after onCreate has returned and
        // after the adapter is in place.
        updateDataDelayed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Swaps the list fragment's default progress view for an animated indicator, once per
        // created view.
        replaceProgressBar(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mLocalBroadcastManager != null) {
            try {
                // Paired with the registration in onCreate; a failing unregister is logged rather
                // than thrown from onDestroy.
                mLocalBroadcastManager.unregisterReceiver(mUpdateReceiver);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_my, menu);

        try {
            MenuItem menuItem = menu.findItem(R.id.menu_settings_clone_search);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
            searchView.setQueryHint(getString(R.string.clone_search_query_hint));
            // Submit and text change do the same thing: store the query, filter the adapter and
            // refresh it, so results follow every keystroke.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    try {
                        mQuery = query;
                        mAdapter.getFilter().filter(mQuery);
                        mAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    try {
                        mQuery = newText;
                        mAdapter.getFilter().filter(mQuery);
                        mAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                    return true;
                }
            });

            // The search field is looked up by the material library's id and tinted white, with a
            // translucent hint; if the lookup fails the catch below logs it and leaves the menu
            // usable.
            EditText searchEditText = searchView.findViewById(com.google.android.material.R.id.search_src_text);
            searchEditText.setTextColor(Color.WHITE);
            searchEditText.setHintTextColor(0x80ffffff);

            ViewUtils.setCursorColor(searchEditText, Color.WHITE);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    public abstract void updateData();

    public void onEditApp(String packageName) {
        // Linear scan by package name: only the first matching row is shown in the detail pane,
        // and no match does nothing.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            AppInfoHolder holder = mAdapter.getItem(i);
            if ((holder != null) && packageName.equals(holder.packageName)) {
                mMasterDetailFragment.show(holder, false);
                break;
            }
        }
    }

    /**
     * Called by the debounced receiver with the broadcast intent; the base version ignores the
     * intent and reloads everything.
     */
    public void onUpdateData(Intent intent) {
        updateData();
    }

    public void onListItemClick(View view, AppInfoHolder appInfo) {
        // The scroll position is saved before the detail fragment is shown, so it can be restored
        // later through recallScrollPosition.
        mScrollPosition.save();

        mMasterDetailFragment.show(appInfo, false);
        notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView listView, View itemView, int position, long id) {
        AppInfoHolder appInfo = mAdapter.getItem(position);
        // Clicks on missing rows and header rows are ignored entirely.
        if ((appInfo != null) && !(appInfo instanceof AppInfoHolder.HeaderItem)) {
            if ((mActionModeHelper != null) && mActionModeHelper.isActive()) {
                // The first click on the row that started action mode only clears initialItem and
                // leaves it selected; later clicks on that row toggle it like any other.
                if (appInfo == mActionModeHelper.initialItem) {
                    mActionModeHelper.initialItem = null;
                } else {
                    if (mActionModeHelper.selectedItems.contains(appInfo)) {
                        mActionModeHelper.selectedItems.remove(appInfo);
                        // Deselecting the last selected row ends action mode.
                        if (mActionModeHelper.selectedItems.isEmpty()) {
                            mActionModeHelper.finish();
                        }
                    } else if (mActionModeHelper.canSelect(appInfo)) {
                        // Rows refused by canSelect are left unselected, but the title and
                        // subtitle are still refreshed.
                        mActionModeHelper.selectedItems.add(appInfo);
                    }

                    mActionModeHelper.updateTitle();
                    mActionModeHelper.updateSubtitle();
                }
                // While action mode is active a click never opens the detail pane.
                return;
            }

            onListItemClick(itemView, appInfo);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            ListView listView = getListView();
            // Set again on every resume. On tablets a long press starts multi-selection with the
            // pressed row; on other devices it triggers the row's visible action button, or else
            // its menu button.
            listView.setOnItemLongClickListener((parent, view, position, id) -> {
                try {
                    if (AppGlobals.isTablet(getContext())) {
                        if (mActionModeHelper != null) {
                            ActionModeHelper<AppInfoHolder> actionModeHelper = mActionModeHelper;
                            AppCompatActivity activity = (AppCompatActivity) getActivity();
                            ArrayAdapter<AppInfoHolder> adapter = mAdapter;
                            AppInfoHolder entry = mAdapter.getItem(position);
                            // starts the action mode unless it is already running
                            if (actionModeHelper.actionMode == null) {
                                // Any stale selection is cleared before the pressed row becomes
                                // both the initial and the only selected item.
                                actionModeHelper.selectedItems.clear();
                                if (entry != null) {
                                    actionModeHelper.initialItem = entry;
                                    actionModeHelper.selectedItems.add(entry);
                                }
                                actionModeHelper.activity = activity;
                                actionModeHelper.adapter = adapter;
                                actionModeHelper.actionMode = activity.startSupportActionMode(
                                        new ActionModeCallback(actionModeHelper));
                                actionModeHelper.updateTitle();
                                if (entry != null) {
                                    actionModeHelper.updateSubtitle();
                                }
                            }
                        }
                    } else {
                        // The action button has priority: the menu button is used only when the
                        // button is missing or not visible.
                        View buttonView = view.findViewById(R.id.button);
                        if ((buttonView != null) && (buttonView.getVisibility() == View.VISIBLE)) {
                            buttonView.callOnClick();
                            return true;
                        }

                        View menuButton = view.findViewById(R.id.menu_button);
                        if (menuButton != null) {
                            menuButton.callOnClick();
                            return true;
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                // The tablet branch also falls through to here, leaving the long press unconsumed;
                // the initialItem check in onListItemClick keeps a following click on that same
                // row from deselecting it.
                return false;
            });
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    public final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        // Created when the fragment is constructed, on that thread's looper, and used only to
        // debounce broadcasts.
        private final Handler updateHandler = new Handler();

        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                Logger.debug(TAG, "onReceive; updateReceiver triggered; getTag(): " + getTag());

                // Debounce: each broadcast cancels the pending reload and schedules a new one 500
                // ms later. Broadcasts arriving 100 ms apart therefore cause one reload, 500 ms
                // after the last; only the last intent reaches onUpdateData.
                updateHandler.removeCallbacksAndMessages(null);
                updateHandler.postDelayed(() -> onUpdateData(intent), 500);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
    };

    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        super.setHasOptionsMenu(hasMenu);

        // Hiding this fragment's options menu also ends any running action mode, so a selection
        // does not outlive its menu.
        if (!hasMenu) {
            if (mActionModeHelper != null) {
                try {
                    mActionModeHelper.finish();
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        }
    }

    private void replaceProgressBar(View rootView) {
        try {
            // id of the list fragment's progress container
            View oldView = rootView.findViewById(0x00ff0002);
            // Nothing is replaced if the progress view is absent, for example when a subclass
            // inflates its own layout.
            if (oldView == null) {
                return;
            }

            Context context = getContext();

            final AVLoadingIndicatorView indicator = new AVLoadingIndicatorView(context);
            indicator.setIndicator("LineScaleIndicator");
            indicator.setIndicatorColor(context.getResources().getColor(R.color.colorPrimary));

            // The container starts and stops the indicator in step with its own visibility, so
            // setListShown and setListShownNoAnimation drive the animation without knowing about
            // it.
            final LinearLayout newView = new LinearLayout(context) {
                @Override
                public void setVisibility(int visibility) {
                    super.setVisibility(visibility);

                    if (visibility == View.VISIBLE) {
                        indicator.show();
                    } else {
                        indicator.hide();
                    }
                }

                // show/hide animations are suppressed
                @Override
                public void startAnimation(Animation animation) {
                }

                @Override
                public void clearAnimation() {
                }
            };
            // The replacement takes the old view's id so code that later finds the progress view
            // by id finds this one.
            newView.setId(0x00ff0002);
            newView.setOrientation(LinearLayout.VERTICAL);
            // Starts hidden; it becomes visible only when the list is hidden, for example through
            // rememberScrollPosition.
            newView.setVisibility(View.GONE);
            newView.setGravity(Gravity.CENTER);
            int indicatorSize = UiUtils.dpToPx(context, 48);
            LinearLayout.LayoutParams indicatorLayoutParams = new LinearLayout.LayoutParams(
                    indicatorSize, indicatorSize);

            newView.addView(indicator, indicatorLayoutParams);
            ViewUtils.replaceView(oldView, newView);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    public void preselectFirstItem() {
        try {
            // With a detail fragment already shown, only its contents are refreshed and the
            // current selection is kept.
            if (mMasterDetailFragment.detail != null) {
                Logger.debug(TAG, "preselectFirstItem; refreshing detail fragment...");
                mMasterDetailFragment.refresh();
            } else {
                if (mMasterDetailFragment.hasItems()) {
                    AppInfoHolder appInfo = mAdapter.getItem(0);
                    // A leading header row is skipped. If the list holds only that header,
                    // getItem(1) throws IndexOutOfBoundsException, which the catch below ignores.
                    if (appInfo instanceof AppInfoHolder.HeaderItem) {
                        appInfo = mAdapter.getItem(1);
                    }
                    // The true argument is passed here only; row clicks and onEditApp pass false.
                    mMasterDetailFragment.show(appInfo, true);

                    notifyDataSetChanged();
                }
            }
        } catch (IndexOutOfBoundsException e) {
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    public void updateDataDelayed() {
        String fragmentName = getClass().getSimpleName();
        Logger.debug(TAG, "updateDataDelayed; upgrade fragment: " + fragmentName);

        // The isAdded check skips the update if the fragment was detached between posting and
        // running, since updateData may need the activity.
        mHandler.post(() -> {
            try {
                if (isAdded()) {
                    Logger.debug(TAG, "run; calling updateData(); fragment: " + fragmentName);
                    updateData();
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        });
    }

    public void onExtractOriginalApp(AppInfoHolder appInfoHolder) {
        // Nothing happens without a hosting activity; the cast assumes that any host is a
        // MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }

        // Shows a dialog whose three actions each open a fresh stream to the original APK and copy
        // it to a different destination.
        new ApkTask(activity, appInfoHolder) {
            // Computed once when the dialog is built and reused by both save and share.
            private final String fileName = appInfoHolder.getFileName(activity);

            // Opens the APK stored inside the installed package at assets/appcloner/original.apk
            // and decompresses it as XZ. Closing the returned stream also closes the zip. Any
            // failure is logged, closes the zip and gives null.
            private InputStream openOriginalStream() {
                ZipFile opened = null;
                try {
                    String publicSourceDir = appInfoHolder.getApplicationInfo(activity).publicSourceDir;
                    // opened holds the zip outside the try, so a failure after opening can still
                    // close it in the catch.
                    final ZipFile zipFile = opened = new ZipFile(publicSourceDir);
                    ZipEntry zipEntry = zipFile.getEntry("assets/appcloner/original.apk");
                    InputStream originalStream = zipFile.getInputStream(zipEntry);
                    // Wrapping the entry's stream lets callers close one object, and the zip is
                    // closed even if the XZ close throws.
                    return new XZInputStream(originalStream) {
                        @Override
                        public void close() throws IOException {
                            try {
                                super.close();
                            } finally {
                                zipFile.close();
                            }
                        }
                    };
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    // Callers copy from the result without a null check, so a null here makes the
                    // copy fail and their catch shows the error toast.
                    IOUtils.closeQuietly(opened);
                }
                return null;
            }

            @Override
            public void onSave() {
                Logger.debug(TAG, "onSave; ");

                // Registered before the chooser is launched so its result cannot arrive unheard.
                activity.addActivityResultListener(new PreferenceManager.OnActivityResultListener() {
                    @Override
                    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                        // Removes itself on the first result it sees, whatever its request code,
                        // so it handles at most one result.
                        activity.removeActivityResultListener(this);

                        if (requestCode == REQUEST_CODE_SAVE_FILE) {
                            if (resultCode == AppCompatActivity.RESULT_OK) {
                                try {
                                    InputStream inputStream = null;
                                    try {
                                        inputStream = openOriginalStream();
                                        OutputStream os = null;
                                        try {
                                            os = FileChooser.openOutputStream(activity, data);
                                            IOUtils.copy(inputStream, os);
                                        } finally {
                                            IOUtils.closeQuietly(os);
                                        }
                                    } finally {
                                        IOUtils.closeQuietly(inputStream);
                                    }

                                    ThemeHelper.showToast(MyMasterFragment.this.getActivity(), R.string.app_save_successful, true);
                                } catch (Exception e) {
                                    Logger.error(TAG, e);
                                    ThemeHelper.showToast(activity, R.string.app_could_not_save_app, true);
                                }
                            }
                            // A cancelled chooser is still reported as handled for this request
                            // code, and no toast is shown.
                            return true;
                        }
                        return false;
                    }
                });

                FileChooser.saveFile(activity, REQUEST_CODE_SAVE_FILE, R.string.clone_save_clone, fileName,
                        "apk", "apk");
            }

            @Override
            public void onShare() {
                Logger.debug(TAG, "onShare; ");

                try {
                    // The decompressed APK is written to a file created by ThemeHelper, then
                    // shared with the standard APK MIME type.
                    File file = ThemeHelper.createFile(activity, fileName);

                    InputStream inputStream = null;
                    try {
                        inputStream = openOriginalStream();
                        OutputStream os = null;
                        try {
                            os = new FileOutputStream(file);
                            IOUtils.copy(inputStream, os);
                        } finally {
                            IOUtils.closeQuietly(os);
                        }
                    } finally {
                        // The output is closed before the input, and both closes are quiet, so a
                        // close failure cannot hide the copy's own exception.
                        IOUtils.closeQuietly(inputStream);
                    }

                    ThemeHelper.shareFile(activity, file, "application/vnd.android.package-archive");
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    ThemeHelper.showToast(activity, R.string.failed_to_share_apk, true);
                }
            }

            @SuppressLint("CheckResult")
            @Override
            public void onAddToApks(boolean withSettings) {
                Logger.debug(TAG, "onAddToApks; withSettings: " + withSettings);

                try {
                    // deleteOnExit is only a fallback; the callback below deletes the file as soon
                    // as addApkFromUri reports back.
                    File file = TempDirHolder.createTempFile("original", ".apk");
                    file.deleteOnExit();

                    InputStream inputStream = null;
                    try {
                        inputStream = openOriginalStream();
                        OutputStream os = null;
                        try {
                            os = new FileOutputStream(file);
                            IOUtils.copy(inputStream, os);
                        } finally {
                            IOUtils.closeQuietly(os);
                        }
                    } finally {
                        IOUtils.closeQuietly(inputStream);
                    }

                    Uri uri = Uri.fromFile(file);
                    // The result callback runs whether or not the APK was added, so the temp file
                    // is removed in both cases.
                    activity.addApkFromUri(uri, result -> {
                        Logger.debug(TAG, "onAddToApks; result: " + result);
                        FileUtils.deleteQuietly(file);

                        // Settings are loaded only when the add succeeded and the caller asked for
                        // them.
                        if (result && withSettings) {
                            final ApkTaskRef taskRef = new ApkTaskRef(this);
                            Runnable loadSettings = () -> {
                                try {
                                    OriginalApksDetailFragment detailFragment =
                                            activity.getOriginalApksTab().detail;
                                    String publicSourceDir = appInfoHolder.getApplicationInfo(activity).publicSourceDir;
                                    // The settings are read from the installed package's own APK
                                    // at publicSourceDir, not from the extracted original copy.
                                    final InputStream settingsStream = new FileInputStream(publicSourceDir);
                                    try {
                                        detailFragment.loadSettingsClonedApkFile(settingsStream);
                                    } finally {
                                        IOUtils.closeQuietly(settingsStream);
                                    }
                                } catch (FileNotFoundException e) {
                                    // Rethrown unchecked because Runnable.run cannot throw a
                                    // checked exception.
                                    throw new RuntimeException(e);
                                }
                            };
                            // Schedule loading settings
                            RetryRunnable retryRunnable = new RetryRunnable(taskRef, loadSettings, 10, 100);
                            // The first attempt starts 250 ms after the add completes; the counts
                            // 10 and 100 are passed on to RetryRunnable unchanged.
                            taskRef.handler.postDelayed(retryRunnable, 250);
                        }
                    });
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    ThemeHelper.showToast(activity, R.string.app_could_not_clone_app, true);
                }
            }
        }.show();
    }

    public Drawable getApplicationIcon(String packageName) {
        Context context = getContext();
        IconCache cache = IconCache.get(context);

        // Uses the same cache and mIconSize as the list rows, so it returns a drawable of the row
        // icon size.
        return cache.load(packageName, mIconSize);
    }

    /**
     * Keeps the first item for each package name in iteration order and removes later ones, e.g.
     * [a, b, a, c, b] becomes [a, b, c]. The collection's iterator must support remove; if it
     * throws, the error is logged and the collection is left partly deduplicated.
     */
    public static void removeDuplicates(Collection<AppInfoHolder> collection) {
        try {
            Set<String> packageNames = new HashSet<>();
            Iterator<AppInfoHolder> it = collection.iterator();
            while (it.hasNext()) {
                AppInfoHolder item = it.next();
                String packageName = item.packageName;
                // A HashSet accepts null, so items with a null package name also collapse to the
                // first one.
                if (packageNames.contains(packageName)) {
                    it.remove();
                } else {
                    packageNames.add(packageName);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    public void recallScrollPosition() {
        try {
            // Reverses rememberScrollPosition: the list is shown again before the saved position
            // is applied. Any exception, such as a missing view, is ignored.
            setListShown(true);
            mScrollPosition.restore();
        } catch (Exception e) {
        }
    }

    public void rememberScrollPosition() {
        try {
            // The position is saved before the list is hidden, which shows the progress indicator
            // in its place; failures are ignored silently.
            mScrollPosition.save();
            setListShownNoAnimation(false);
        } catch (Exception e) {
        }
    }
}
