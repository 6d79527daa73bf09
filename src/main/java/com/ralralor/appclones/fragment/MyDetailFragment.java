/*
 * Shows the editable clone settings for one app chosen in a master list, and drives loading,
 * saving and cloning for that app. inflateListView must run before onCreateView: it copies the
 * app's name, version and package data into fields, builds mPreferences and mCloneSettings, and
 * inflates mView with the icon, star, settings button and indicators. addPreferences rebuilds the
 * whole option screen from mCloneSettings. Each option is registered in mOptions and shows changes
 * through OptionCallbackImpl. Load, paste, reset and default actions swap in new settings through
 * setCloneSettingsMaybeKeepCloneNumber, which then calls onCloneSettingsLoaded to redo
 * addPreferences. onCloneApp runs checkCloningAllowed and then checkOptions before it starts a
 * CloneTask.
 */
package com.ralralor.appclones.fragment;

import app.core.main.ApkPaths;
import base.cloner.app.AppInfoHolder;
import app.core.main.CloneTask;
import app.core.common.settings.AssetProvider;
import app.core.main.asset.CloneSettingsBundle;
import app.core.main.asset.DefaultAssetProvider;
import app.core.main.dialog.AppInfoDialog;
import app.core.main.dialog.CloneChooserDialog;
import app.core.main.dialog.DefaultSettingsDialog;
import app.core.main.dialog.InfoDialog;
import app.core.common.fragment.InstalledAppListFragment;
import appcloner.core.app.master.MasterDetailFragment;
import app.core.main.fragment.PreferenceScreenToolbarState;
import app.core.main.graphics.GraphicsUtils;
import app.shared.core.billing.Licensing;
import app.core.main.license.feature.AdditionalFeature;
import app.core.main.license.feature.CustomPackageNameFeature;
import app.core.main.license.feature.ExtendedFeature;
import app.shared.core.billing.products.PremiumFeature;
import app.core.main.license.feature.RuntimeModdingFeature;
import app.core.main.option.OptionRegistry;
import app.core.main.option.api.AddActivities;
import app.core.main.option.api.AddReceivers;
import app.core.main.option.api.ArtRequired;
import app.core.main.option.api.CompatibilityWarning;
import app.core.main.option.api.ExcludedPackages;
import app.core.main.option.api.MinVersion;
import app.core.main.option.api.Option;
import app.core.main.option.api.OptionCallback;
import app.core.main.option.general.*;
import app.core.main.option.general.automation.*;
import app.core.main.option.general.cloning.*;
import app.core.main.option.general.developer.*;
import app.core.main.option.general.display.*;
import app.core.main.option.general.launching.*;
import app.core.main.option.general.media.*;
import app.core.main.option.general.navigation.*;
import app.core.main.option.general.networking.*;
import app.core.main.option.general.notification.*;
import app.core.main.option.general.privacy.*;
import app.core.main.option.general.storage.*;
import app.core.main.option.general.tv.*;
import app.core.main.option.general.wear.*;
import base.cloner.app.install.ApkInstallTask;
import app.core.main.ui.ThemeHelper;
import app.core.main.ui.preference.StarredOptionsHeaderPreference;
import app.core.main.util.CloningProgressHandler;
import app.shared.core.util.Tracking;
import app.core.main.util.FileChooser;
import app.base.core.util.Logger;
import app.core.main.util.RuntimeSettingsSender;
import app.widget.popup.menu.ActionMenuBuilder;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralralor.appclones.AppIssues;
import com.ralralor.appclones.CloneSettings;
import com.ralralor.appclones.CloneSettingsRepository;
import com.ralralor.appclones.Config;
import com.ralralor.appclones.PackageNameReplacer;
import com.ralralor.appclones.R;
import com.ralralor.appclones.activity.MainActivity;
import com.google.gson.Gson;

import helper.AppGlobals;
import helpers.ToastUtils;
import common.BitmapLoader;
import common.BitmapScaler;
import helper.DialogUtils;
import common.EnumListPreference;
import common.IconLoader;
import common.JsonPreferences;
import common.OrientationLock;
import helpers.PackageUtils;
import common.PreferenceBuilder;
import common.PreferenceChangeHandler;
import common.PreferenceListFragment;
import helpers.PreferenceUtils;
import common.UiUtils;
import common.VersionComparator;
import helpers.ViewUtils;
import common.preference.CustomEditTextPreference;
import common.preference.DoNotShowAgainDialogBuilder;
import common.preference.TextPreferenceBuilder;
import common.preference.ToolbarCloseListener;
import common.preference.ToolbarDialogState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import util.NonClickablePreference;

/**
 * Subclasses decide where settings live (loadCloneSettings and saveCloneSettings), whether
 * settings are kept per clone number (getIndividualCloneSettingsKey), and the floating button's
 * icon and action. Option building, the load and save sources, the pre-clone checks and the
 * sub-screen dialogs are shared here.
 */
public abstract class MyDetailFragment extends PreferenceListFragment {
    public static final String TAG = MyDetailFragment.class.getSimpleName();

    /**
     * Used both as the file chooser filter and as the suffix of the suggested file name, so a
     * saved file for an app labelled "Notes" is offered as "Notes.settings".
     */
    public static final String FILE_EXTENSION_SETTINGS = "settings";
    public static final String FILE_EXTENSION_APK = "apk";
    /**
     * These three request codes are matched first in onActivityResult, before the REQUEST_CODE
     * constants of the option classes. If a value collided with one of those, the first match
     * would win and the option would never see its result.
     */
    public static final int REQUEST_CODE_LOAD_SETTINGS_FILE = 1;
    public static final int REQUEST_CODE_LOAD_SETTINGS_CLONED_APK_FILE = 2;
    public static final int REQUEST_CODE_SAVE_SETTINGS = 3;

    /**
     * Static, so it is shared by every instance. onResume creates it only when it is null and the
     * master-detail layout is single pane. onStop unlocks it and clears it, so the next onResume
     * can lock again.
     */
    @SuppressLint("StaticFieldLeak")
    public static OrientationLock sOrientationLock;

    /**
     * Maps a package name to a threshold in epoch milliseconds, which checkCloningAllowed compares
     * against this app's own first install time for non-premium users. An entry applies when its
     * value is less than or equal to that install time. A value of 0 therefore applies to every
     * install time of 0 or more, while a nonzero value applies only to installs made at or after
     * that moment.
     */
    public static final Map<String, Long> PREMIUM_VERSION_PACKAGE_NAMES = new HashMap<String, Long>() {{
        put("com.facebook.orca", 0L);
        put("com.google.android.gm", 0L);
        put("com.google.android.youtube", 0L);
        put("com.vanced.android.youtube", 0L);
        put("com.vkontakte.android", 0L);
        put("com.fiverr.fiverr", 0L);
        put("com.insightly.droid", 0L);
        put("com.lbe.parallel.intl", 0L);
        put("com.lbe.parallel.intl.arm64", 0L);
        put("com.parallel.space.lite", 0L);
        put("com.parallel.space.lite.arm64", 0L);
        put("com.ltp.pro.fakelocation", 1534723200000L);
        put("com.gsmartstudio.fakegps", 1534723200000L);
        put("com.studio.armens.fakelocation", 1534723200000L);
        put("com.gbwhatsapp", 0L);
        put("com.yowhatsapp", 0L);
        put("com.bukalapak.android", 0L);
    }};

    /**
     * Static per-package memory of the last clone number used when settings are kept per clone
     * number. It is read through getIndividualCloneSettingsLastCloneNumber, which falls back to 1,
     * and written through setIndividualCloneSettingsLastCloneNumber.
     */
    public static final Map<String, Integer> sIndividualSettingsLastCloneNumber = new HashMap<>();

    /**
     * These option references are kept so that onActivityResult, onResume and the indicator
     * dialogs can reach specific options. They are assigned while addPreferences runs. Every one
     * except mReplaceIconOption and mCloneNumberOption is set only in addModdingOptions, so it
     * stays null when modding is not supported. mReplaceNotificationIconOption is also set only on
     * API 23 and above.
     */
    public BundleAppDataOption mBundleAppDataOption;
    public PreserveExpansionFilesOption mPreserveExpansionFilesOption;
    public SkipNativeLibrariesOption mSkipNativeLibrariesOption;
    public WelcomeMessageOption mWelcomeMessageOption;
    public NotificationSoundOption mNotificationSoundOption;
    public CustomPackageNameOption mCustomPackageNameOption;
    public LeanbackBannerImageOption mLeanbackBannerImageOption;
    public ReplaceIconOption mReplaceIconOption;
    public ReplaceNotificationIconOption mReplaceNotificationIconOption;
    public SpoofLocationOption mSpoofLocationOption;
    public CloneNumberOption mCloneNumberOption;

    /**
     * Row view of the preference that was clicked last. It is recorded by the click wrappers
     * installed in bindPreferences and in resizePreferenceScreenWhenOpened, just before the
     * original listener runs.
     */
    public View mClickedPreferenceView;
    /**
     * Wraps the default shared preferences. inflateListView builds it with the CloneSettings Gson;
     * onCreateView creates a plain one only if inflateListView left it null because no app was
     * selected.
     */
    public JsonPreferences mPreferences;

    /**
     * The app fields below are copied from the selected ApplicationInfo in inflateListView and
     * keep their Java defaults when no app is selected. mPackageName is the installed package,
     * while mOriginalPackageName comes from ApkPaths and is the one used for package defaults,
     * exclusions and tracking.
     */
    public boolean mAppBundle;
    public String mApkFilePath;
    public String mPackageName;
    public String mOriginalPackageName;
    /**
     * The settings being edited. Options and the dialogs here change it in place, and load, paste
     * and reset replace the whole object. It must be non-null before addPreferences, because
     * OptionCallbackImpl copies it when constructed.
     */
    public CloneSettings mCloneSettings;
    public int mVersionCode;
    public String mVersionName;
    public String mName;
    /**
     * Recomputed from Licensing every time addPreferences runs, so a rebuild after a purchase
     * broadcast picks up the new state.
     */
    public boolean mPremium;
    /**
     * Both are replaced on every addPreferences call, so options and callbacks from an earlier
     * build are dropped when the screen is rebuilt.
     */
    public OptionCallback mOptionCallback;
    public OptionRegistry mOptions;
    /**
     * Screen-space rectangle that sub-screen dialogs are placed into. It is null until first
     * computed. updatePreferenceScreenRect only replaces it with a wider or taller one, and
     * onConfigurationChanged resets it.
     */
    public Rect mPreferenceScreenRect;
    public View mView;
    /**
     * The app icon as a bitmap without the border drawn for the header. getPreviewIcon starts from
     * it and gives up when it is null.
     */
    public Bitmap mApplicationIcon;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment. The background thread in checkIndicators relies on it to touch
     * views.
     */
    public final Handler mHandler = new Handler();

    /**
     * Registered in onStart and unregistered in onStop for the local action
     * "action.PURCHASE_SUCCESSFUL". It rebuilds the screen so that mPremium, the premium notices
     * and the premium-gated options are evaluated again.
     */
    public final BroadcastReceiver mPurchaseSuccessfulReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                onCloneSettingsLoaded();

            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
    };

    /**
     * The same XML resource is loaded again by onCloneSettingsLoaded after it clears the screen,
     * so the two must stay in step.
     */
    public MyDetailFragment() {
        super(R.xml.fragment_detail);
    }

    /**
     * Returns the list the framework binds preferences to, and as side effects fills the app
     * fields, mPreferences, mCloneSettings and the header views. With no selected app it returns
     * the superclass list and leaves those fields unset.
     */
    @SuppressLint("InflateParams")
    @Override
    public ListView inflateListView() {
        ApplicationInfo applicationInfo = getApplicationInfo();
        // No app is selected, for example when the host tab cannot be found from the tag. The
        // superclass list becomes mView, and the later header lookups in onCreateView find
        // nothing.
        if (applicationInfo == null) {
            mView = super.inflateListView();
            return (ListView) mView;
        }

        // Assumes the host is MainActivity; any other host throws a ClassCastException here.
        MainActivity activity = (MainActivity) getActivity();
        mName = applicationInfo.name;
        mVersionCode = getApplicationInfoHolder().versionCode;
        mVersionName = getApplicationInfoHolder().getVersionName(activity);
        mPackageName = applicationInfo.packageName;
        mOriginalPackageName = ApkPaths.getOriginalPackageName(applicationInfo);
        mApkFilePath = applicationInfo.publicSourceDir;

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The anonymous subclass makes stored objects serialize with the Gson configuration from
        // CloneSettings.newGson. saveCloneSettingsPreferences writes with getGson(), so reads and
        // writes use the same format.
        mPreferences = new JsonPreferences(defaultSharedPreferences) {
            @Override
            public Gson getGson() {
                return CloneSettings.newGson();
            }
        };

        mView = LayoutInflater.from(activity).inflate(R.layout.fragment_detail_list, null, false);
        // Stores the fragment on its root view, so code that only holds the view can get back to
        // the fragment.
        mView.setTag(R.id.fragment, this);
        // Loading through loadCloneSettingsPreferences reads mPreferences and mPackageName, so
        // this call must come after both are assigned.
        initCloneSettings();

        // Icon failures are only logged. mApplicationIcon then stays null, and getPreviewIcon
        // shows a toast and returns null.
        try {
            ImageView iconImageView = (ImageView) mView.findViewById(R.id.icon);
            PackageUtils.checkState();
            mApplicationIcon = GraphicsUtils.toBitmap(getApplicationIcon());
            // The border is added to a separate bitmap for display only; mApplicationIcon keeps
            // the unbordered image used for previews.
            iconImageView.setImageBitmap(GraphicsUtils.addBorder(mApplicationIcon, 0x80FFFFFF, UiUtils.dpToPx(activity, 8)));
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        TextView nameText = (TextView) mView.findViewById(R.id.title);
        nameText.setText(mName);

        checkIndicators(applicationInfo);

        ImageButton fabButton = (ImageButton) mView.findViewById(R.id.fab);
        // An icon of 0, the default from getFabButtonIcon, hides the button. INVISIBLE still keeps
        // its space in the layout.
        int fabButtonIcon = getFabButtonIcon();
        if (fabButtonIcon != 0) {
            fabButton.setImageResource(fabButtonIcon);
            fabButton.setOnClickListener(view -> onFabButtonClicked());

        } else {
            fabButton.setVisibility(View.INVISIBLE);
        }

        // Needed so the toolbar home item reaches onOptionsItemSelected.
        setHasOptionsMenu(true);

        addSettingsButton();
        addStarButton();

        Bundle arguments = getArguments();
        // Views are logged only when the detail was opened without the "auto_select" argument set
        // to true.
        if (arguments == null || !arguments.getBoolean("auto_select", false)) {
            Tracking.logAppViewed(mOriginalPackageName);
        }

        // mView is the whole custom layout, while the framework receives only the list inside it.
        return (ListView) mView.findViewById(android.R.id.list);
    }

    /**
     * Makes the settings button visible and opens showSettingsPopupMenu anchored to that button.
     */
    public void addSettingsButton() {
        View settingsButton = mView.findViewById(R.id.settings);
        settingsButton.setVisibility(View.VISIBLE);
        settingsButton.setOnClickListener(this::showSettingsPopupMenu);
    }

    /**
     * The starred set is read once here and captured by the click listener. Every toggle changes
     * that same set and writes it back through ApkPaths.setStarredApps, so the icon and the stored
     * list stay in step while the view lives.
     */
    public void addStarButton() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        Set<String> starredPackageNames = ApkPaths.getStarredApps(sharedPreferences);

        ViewGroup parent = (ViewGroup) mView.findViewById(R.id.toolbar);

        Context context = getActivity();
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.ic_star_border_white_24dp);
        // The id and focus neighbours allow D-pad navigation between the star, the floating button
        // and the settings button.
        imageView.setId(R.id.star);
        imageView.setNextFocusDownId(R.id.fab);
        imageView.setNextFocusRightId(R.id.settings);
        UiUtils.setPaddingDp(imageView, 16);
        parent.addView(imageView);
        imageView.setOnClickListener(view -> {
            try {
                Animation animation;
                // Both branches persist the set, swap the icon, show a toast and ask the master
                // list to refresh through onStarredAppsChanged. Unstarring rotates the icon
                // anticlockwise and starring rotates it clockwise.
                if (starredPackageNames.contains(mPackageName)) {
                    starredPackageNames.remove(mPackageName);
                    ApkPaths.setStarredApps(mPreferences, starredPackageNames);
                    imageView.setImageResource(R.drawable.ic_star_border_white_24dp);
                    ThemeHelper.showToast(getActivity(), R.string.title_removed_from_starred_options, false);
                    onStarredAppsChanged();
                    animation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_once_anti_clock_wise_around_center);

                } else {
                    starredPackageNames.add(mPackageName);
                    ApkPaths.setStarredApps(mPreferences, starredPackageNames);
                    imageView.setImageResource(R.drawable.ic_star_white_24dp);
                    ThemeHelper.showToast(getActivity(), R.string.title_added_to_starred_options, false);
                    onStarredAppsChanged();
                    animation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_once_clock_wise_around_center);
                }

                imageView.startAnimation(animation);

            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        });

        // Sets the starting state; the star is filled only when this package is already starred.
        if (starredPackageNames.contains(mPackageName)) {
            imageView.setImageResource(R.drawable.ic_star_white_24dp);
        }
    }

    /**
     * Inserts a blank header the same height as the static header, so the first real row starts
     * below it. On each scroll it moves the header up with the list, fades the toolbar and
     * settings button over 30dp, and shifts those views and the background for a parallax effect.
     */
    private void addDynamicScrolling(final ListView listView, final View header, final int headerHeight) {
        try {
            final Context context = getContext();
            Space headerSpace = new Space(context);
            headerSpace.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerHeight));
            listView.addHeaderView(headerSpace);

            final int scrollDistance = UiUtils.dpToPx(getActivity(), 30);

            final List<View> viewsToFade = new ArrayList<>();
            viewsToFade.add(mView.findViewById(R.id.toolbar));
            viewsToFade.add(mView.findViewById(R.id.settings));
            final View backgroundView = mView.findViewById(R.id.background);

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {}

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    View child = listView.getChildAt(0);
                    if (child != null) {
                        int firstVisible = listView.getFirstVisiblePosition();
                        // Estimates the pixel offset as if every row had the first child's height.
                        // For example, with the first position at 0 and the child top at -40,
                        // scrollY is 40. With the first position at 2, a child height of 100 and a
                        // top of -10, it is 210.
                        int scrollY = child.getHeight() * firstVisible - child.getTop();

                        // For example, with headerHeight 200 and scrollY 50, spaceY is 150 and the
                        // header y becomes -50, so it moves with the list. Once the spacer row is
                        // no longer the first child, or scrollY passes the height, spaceY is 0 and
                        // the header sits fully above at -200.
                        int spaceY = headerHeight - scrollY;
                        if (spaceY < 0 || child != headerSpace) {
                            spaceY = 0;
                        }
                        header.setY(spaceY - headerHeight);

                        for (View fadeView : viewsToFade) {
                            if (fadeView != null) {
                                // The fade completes over scrollDistance. If that is 90 px, then
                                // scrollY 45 gives factor 0.5 and alpha 0.5, and scrollY 90 or
                                // more gives alpha 0.
                                float factor = Math.min(1f, (scrollY * 1f) / scrollDistance);
                                float alpha = 1f - factor;
                                // Writes the view only when it should be fully opaque, which
                                // reasserts the resting position at the top, or when the alpha
                                // actually changed.
                                if (alpha == 1f || alpha != fadeView.getAlpha()) {
                                    fadeView.setAlpha(alpha);
                                    // Toolbar and settings views move down by half the scroll,
                                    // while the background moves by two thirds. For example,
                                    // scrollY 30 gives top 15 for the faded views and 20 for the
                                    // background.
                                    fadeView.setTop(scrollY / 2);
                                }
                                backgroundView.setTop(Math.round(scrollY / 1.5f));
                            }
                        }
                    }
                }
            });

            // Turns off overscroll so the list cannot be pulled beyond its ends, which the header
            // offset above does not account for.
            listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Implementations must leave mCloneSettings non-null, because initCloneSettings applies
     * package defaults to it right after this call.
     */
    public abstract void loadCloneSettings();

    /**
     * Called from onStop and after the per-clone-number flag changes in
     * setIndividualCloneSettings.
     */
    public abstract void saveCloneSettings();

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Any failure to register, for example with no context, is ignored; the screen then
            // simply does not rebuild on purchase.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mPurchaseSuccessfulReceiver, new IntentFilter("action.PURCHASE_SUCCESSFUL"));

        } catch (Exception ignored) {}
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            // Settings are saved first so that a failure later in this method cannot skip
            // persisting them.
            saveCloneSettings();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        // The lock is released whichever instance created it, since it is static.
        if (sOrientationLock != null) {
            sOrientationLock.unlock();
            sOrientationLock = null;
        }

        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mPurchaseSuccessfulReceiver);

        } catch (Exception ignored) {}
    }

    /**
     * Relies on mView already set by inflateListView. When the layout has a static header, it adds
     * scroll handling and the entry animation, then builds the options. checkCloningAllowed is
     * called only for its warning dialog; its result is not used here.
     */
    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fallback when inflateListView returned early. This instance uses the default Gson of
        // JsonPreferences, not the CloneSettings one.
        if (mPreferences == null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            mPreferences = new JsonPreferences(sharedPreferences);
        }

        View staticHeader = mView.findViewById(R.id.layout_header);
        if (staticHeader != null) {
            addDynamicScrolling(getListView(), staticHeader, staticHeader.getLayoutParams().height);
            startEntryAnimation();
        }

        addPreferences();

        checkCloningAllowed();

        return mView;
    }

    /**
     * updatePreferenceScreenRect only replaces a rectangle with a larger one, so it is cleared
     * first. For example, after a rotation that narrows the window, the new smaller size still
     * takes effect.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);

        mPreferenceScreenRect = null;
        updatePreferenceScreenRect();
    }

    /**
     * Wraps the list's existing item click listener so the clicked row view is stored in
     * mClickedPreferenceView before the original handler runs. If no listener is set yet, nothing
     * is wrapped.
     */
    @Override
    public void bindPreferences() {
        super.bindPreferences();

        ListView listView = getListView();
        if (listView != null) {
            AdapterView.OnItemClickListener onItemClickListener = listView.getOnItemClickListener();
            if (onItemClickListener != null) {
                listView.setOnItemClickListener((adapterView, view, position, id) -> {
                    mClickedPreferenceView = view;
                    onItemClickListener.onItemClick(adapterView, view, position, id);
                });
            }
        }
    }

    /**
     * The first measurement may run before the views are laid out; updatePreferenceScreenRect
     * swallows any error then. The call repeated after 1000 ms gives it a second chance on the
     * laid-out views.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        updatePreferenceScreenRect();

        mHandler.postDelayed(() -> updatePreferenceScreenRect(), 1000L);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home item acts as back, but the item still goes to the superclass and its
        // result is returned.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds every option from scratch in a fixed order: premium state, settings defaults, a new
     * registry and callback, the clone number and name options, launcher icons, then the modding
     * options or the removal of their category, dialog sizing, and finally starred options. It is
     * called from onCreateView and again on every onCloneSettingsLoaded.
     */
    public void addPreferences() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            Logger.errorMessage(TAG, "addPreferences; no activity available");
            return;
        }

        // When Config.CURRENT.disableTestApp is false, the app with one fixed package name is also
        // treated as premium.
        String testPackageName = Config.CURRENT.disableTestApp ? "" : "com.alphabetlabs.deviceinfo";
        final Licensing licensing = Licensing.getInstance(activity);
        mPremium = (licensing.hasFeature(PremiumFeature.class, false) || testPackageName.equals(mPackageName));
        Logger.debug(TAG, "addPreferences; mPremium: " + mPremium);

        // Runs before OptionCallbackImpl is created, since the callback copies mCloneSettings as
        // its starting point.
        initCloneSettings();

        boolean artSupported = AppGlobals.isArtSupported();
        Logger.debug(TAG, "addPreferences; artSupported: " + artSupported);

        mOptions = new OptionRegistry();
        mOptionCallback = new OptionCallbackImpl(licensing);

        // Read once per build and passed to both the clone number and name options, so they agree
        // on the layout.
        boolean individualCloneSettings = getIndividualCloneSettings();

        addCloneNumberOption(individualCloneSettings);

        addNameOption(individualCloneSettings);

        PreferenceCategory launcherIconCategory = (PreferenceCategory) findPreference("category_launcher_icon");
        addOption(new LauncherIconOption1(), launcherIconCategory);
        addOption(new LauncherIconOption2(), launcherIconCategory);
        addOption(new LauncherIconOption3(), launcherIconCategory);
        addOption(new LauncherIconOption4(), launcherIconCategory);
        mReplaceIconOption = new ReplaceIconOption();
        addOption(mReplaceIconOption, launcherIconCategory);
        // LauncherIconOption5 is added only on API 25 and above.
        if (Build.VERSION.SDK_INT >= 25) {
            addOption(new LauncherIconOption5(), launcherIconCategory);
        }

        PreferenceCategory moddingCategory = (PreferenceCategory) findPreference("category_modding");
        // If modding is not supported for the original package, the whole modding category is
        // removed and the variable cleared, so it is not resized below. In that case none of the
        // option fields set in addModdingOptions are assigned.
        if (PackageNameReplacer.isModdingSupported(mOriginalPackageName)) {
            addModdingOptions(artSupported, licensing);
        } else {
            getPreferenceScreen().removePreference(moddingCategory);
            moddingCategory = null;
        }

        if (moddingCategory != null) {
            resizePreferenceScreensWhenOpened(moddingCategory);
        }
        // The root screen's direct sub-screens get the same dialog sizing and toolbar handling as
        // those inside the modding category.
        resizePreferenceScreensWhenOpened(getPreferenceScreen());

        // Must come last, because it looks up starred options in the fully filled mOptions.
        updateStarredOptions();
    }

    /**
     * The anonymous subclass forces isStandalone to true, and the preference goes straight onto
     * the root screen. It is created before the modding options because mCustomPackageNameOption
     * later lists it as conflicting.
     */
    public void addCloneNumberOption(boolean individualCloneSettings) {
        mCloneNumberOption = new CloneNumberOption(individualCloneSettings) {
            @Override
            public boolean isStandalone() {
                return true;
            }
        };
        PreferenceUtils.addPreference(mCloneNumberOption.createPreference(mOptionCallback), getPreferenceScreen());
    }

    /**
     * Builds the name preference by hand from a TextPreferenceBuilder bound to CloneSettings.name.
     * The value becomes the bound field or the app label, the builder's type picks the preference
     * kind, and shared attributes follow. In per-clone-number mode the preference is placed in its
     * own category.
     */
    public void addNameOption(final boolean individualCloneSettings) {
        FragmentActivity activity = getActivity();
        PreferenceBuilder builder = new TextPreferenceBuilder(activity, R.string.pref_name) {
            @Override
            @NonNull
            public EditTextPreference createEditTextPreference() {
                // Clearing the text restores the label. An empty or null entry writes mName into
                // mCloneSettings.name and the summary, so a user who deletes the whole name gets
                // the app label back.
                EditTextPreference preference = new CustomEditTextPreference(context) {
                    @Override
                    public void setText(String text) {
                        if (TextUtils.isEmpty(text)) {
                            mCloneSettings.name = text = mName;
                            setSummary(text);
                        }
                        super.setText(text);
                    }

                    @Override
                    public void showDialog(Bundle state) {
                        // showNameDialog lets subclasses suppress the dialog; errors while showing
                        // it are logged, not thrown.
                        if (showNameDialog()) {
                            try {
                                super.showDialog(state);

                            } catch (Exception e) {
                                Logger.error(TAG, e);
                            }
                        }
                    }
                };
                // Packages listed in PackageNameReplacer.NAME_MESSAGE_PACKAGES get an extra dialog
                // message.
                if (PackageNameReplacer.NAME_MESSAGE_PACKAGES.contains(mPackageName)) {
                    preference.setDialogMessage(R.string.pref_name_message);
                }
                return preference;
            }
        };

        try {
            // The binding looks up the field named "name" by reflection; if that field is missing,
            // it is a programming error and is rethrown unchecked.
            builder.bind(mCloneSettings, mCloneSettings.getClass().getDeclaredField("name"));

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
        builder.defaultValue = mName;
        builder.iconRes = R.drawable.ic_mode_edit_black_24dp;
        builder.singleLine = true;
        builder.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // Order -2 places the name before preferences with a higher order. The per-clone-number
        // category below uses the same order.
        builder.order = -2;

        // build the preference from the current value of the bound field
        Object value = builder.accessor.get();
        // The value is taken from the bound field first, then from the default (the app label),
        // then from a zero value chosen by type.
        if (value == null && builder.defaultValue != null) {
            value = builder.defaultValue;
        }
        if (value == null) {
            Class<?> type = builder.type;
            if (type != String.class) {
                if (type == Integer.class || type == int.class) {
                    value = 0;
                } else if (type == Float.class || type == float.class) {
                    value = 0.0;
                } else if (type == Boolean.class || type == boolean.class) {
                    value = false;
                } else if (type.isEnum()) {
                    value = "";
                }
            } else {
                value = "";
            }
        }
        // Without a fixed list of values, only the listed types are accepted; any other type
        // throws here. This means the type switch below never meets an unlisted type with values
        // == null.
        if (builder.values == null) {
            Class<?> type = builder.type;
            if (type != String.class && type != Integer.class && type != int.class && type != Byte.class && type != byte.class
                    && type != Float.class && type != float.class && type != Boolean.class && type != boolean.class
                    && !type.isEnum()) {
                throw new IllegalArgumentException("Only strings, integers, bytes, floats, booleans and enums are supported.");
            }
        }

        List<?> values = builder.values;
        Preference preference = null;
        ListPreference listPreference;
        // With fixed values, each entry's value is its index as a string. For example, values [A,
        // B, C] with current value B select "1" and use B's entry for the summary.
        if (values != null) {
            listPreference = builder.createListPreference();
            preference = listPreference;
            CharSequence[] entries = new CharSequence[builder.values.size()];
            CharSequence[] entryValues = new CharSequence[builder.values.size()];
            for (int i = 0; i < builder.values.size(); i++) {
                Object item = builder.values.get(i);
                entries[i] = builder.getEntry(i);
                entryValues[i] = Integer.toString(i);
                if (value.equals(item)) {
                    listPreference.setValue(Integer.toString(i));
                    preference.setSummary(builder.getSummary(entries[i]));
                }
            }
            listPreference.setEntries(entries);
            listPreference.setEntryValues(entryValues);
        } else {
            // Without fixed values: String, Integer and Float become text preferences, Byte
            // becomes a text preference with an unsigned int, Boolean becomes a checkbox, and an
            // enum becomes an EnumListPreference whose entries and values are the constants'
            // toString results.
            Class<?> type = builder.type;
            if (type != String.class && type != Integer.class && type != int.class && type != Float.class
                    && type != float.class) {
                if (type != Byte.class && type != byte.class) {
                    if (type != Boolean.class && type != boolean.class) {
                        if (type.isEnum()) {
                            listPreference = new EnumListPreference(builder, builder.context);
                            preference = listPreference;
                            Object[] enumConstants = builder.type.getEnumConstants();
                            CharSequence[] entries = new CharSequence[enumConstants.length];
                            for (int i = 0; i < enumConstants.length; i++) {
                                entries[i] = enumConstants[i].toString();
                            }
                            listPreference.setEntries(entries);
                            listPreference.setEntryValues(entries);
                            listPreference.setValue(value.toString());
                            preference.setSummary(builder.getSummary(value));
                        }
                    } else {
                        CheckBoxPreference checkBoxPreference = builder.createCheckBoxPreference();
                        checkBoxPreference.setChecked((Boolean) value);
                        checkBoxPreference.setSummary(builder.getSummary(null));
                        preference = checkBoxPreference;
                    }
                } else {
                    // Converts the byte to an unsigned int, so byte -1 is shown as 255.
                    preference = builder.createTextPreference(Integer.valueOf(((Byte) value).byteValue() & 0xff));
                }
            } else {
                preference = builder.createTextPreference(value);
            }
        }

        // These attributes are set on whichever preference kind was created above, and changes go
        // through a PreferenceChangeHandler on the same builder.
        if (preference != null) {
            preference.setOnPreferenceChangeListener(new PreferenceChangeHandler(builder));
            int iconRes = builder.iconRes;
            if (iconRes != 0) {
                preference.setIcon(iconRes);
            }
            preference.setTitle(builder.title);
            preference.setKey(builder.key);
            preference.setEnabled(builder.enabled);
            // The framework stores the value itself only when the builder has neither an accessor
            // nor a target.
            preference.setPersistent(builder.accessor == null && builder.target == null);
            // The dialog title falls back to the preference title. A non-null
            // builder.dialogMessage replaces any message set in createEditTextPreference.
            if (preference instanceof DialogPreference) {
                CharSequence dialogTitle = builder.dialogTitle;
                if (dialogTitle == null) {
                    ((DialogPreference) preference).setDialogTitle(builder.title);
                } else {
                    ((DialogPreference) preference).setDialogTitle(dialogTitle);
                }
                CharSequence dialogMessage = builder.dialogMessage;
                if (dialogMessage != null) {
                    ((DialogPreference) preference).setDialogMessage(dialogMessage);
                }
            }
            Integer order = builder.order;
            if (order != null) {
                preference.setOrder(order);
            }
        }

        // In per-clone-number mode the name gets its own category at order -2 with the option
        // category layout; otherwise it goes straight onto the root screen.
        if (individualCloneSettings) {
            PreferenceCategory category = new PreferenceCategory(activity);
            category.setLayoutResource(R.layout.preference_option_category);
            category.setOrder(-2);
            getPreferenceScreen().addPreference(category);
            PreferenceUtils.addPreference(preference, category);

        } else {
            PreferenceUtils.addPreference(preference, getPreferenceScreen());
        }
    }

    /**
     * Subclasses can return false to block the name dialog.
     */
    public boolean showNameDialog() {
        return true;
    }

    /**
     * Adds each modding category's premium notice and options in display order, and wires
     * conflicts. Each conflictingOptions list is one-directional: a pair conflicts both ways only
     * when each lists the other. Options skipped by addOption for this package are still linked
     * into these lists, because the links use the objects directly.
     */
    private void addModdingOptions(boolean artSupported, final Licensing licensing) {
        final Context context = getContext();

        // Each screen gets its notice before its category fills, so the notice's order -1 keeps it
        // near the top.
        addPremiumNoticePreference((PreferenceGroup) findPreference("screen_privacy_options"));
        PreferenceCategory privacyCategory = (PreferenceCategory) findPreference("category_privacy_options");
        Option preventScreenshotsOption = new PrivacyOption1();
        addOption(preventScreenshotsOption, privacyCategory);
        Option allowScreenshotsOption = new PrivacyOption2();
        addOption(allowScreenshotsOption, privacyCategory);
        // The two screenshot options, hideScreenMirroringOption and disableMobileDataOption are
        // linked below. preventScreenshotsOption lists the other three, allowScreenshotsOption
        // lists hideScreenMirroringOption and disableMobileDataOption, and disableMobileDataOption
        // lists both screenshot options.
        preventScreenshotsOption.conflictingOptions.addAll(Arrays.asList(allowScreenshotsOption));
        Option hideScreenMirroringOption = new PrivacyOption3();
        addOption(hideScreenMirroringOption, privacyCategory);
        preventScreenshotsOption.conflictingOptions.addAll(Arrays.asList(hideScreenMirroringOption));
        allowScreenshotsOption.conflictingOptions.addAll(Arrays.asList(hideScreenMirroringOption));
        Option disableMobileDataOption = new PrivacyOption4();
        addOption(disableMobileDataOption, privacyCategory);
        disableMobileDataOption.conflictingOptions.addAll(Arrays.asList(preventScreenshotsOption));
        disableMobileDataOption.conflictingOptions.addAll(Arrays.asList(allowScreenshotsOption));
        preventScreenshotsOption.conflictingOptions.addAll(Arrays.asList(disableMobileDataOption));
        allowScreenshotsOption.conflictingOptions.addAll(Arrays.asList(disableMobileDataOption));
        addOption(new PrivacyOption5(), privacyCategory);
        addOption(new PrivacyOption6(), privacyCategory);
        addOption(new PrivacyOption7(), privacyCategory);
        addOption(new PrivacyOption8(), privacyCategory);
        Option hideWifiInfoOption = new PrivacyOption9();
        addOption(hideWifiInfoOption, privacyCategory);
        Option hideDeveloperModeOption = new PrivacyOption10();
        addOption(hideDeveloperModeOption, privacyCategory);
        // This link runs one way from hideWifiInfoOption; both of these options are also listed
        // later by allowDarkModeOption.
        hideWifiInfoOption.conflictingOptions.addAll(Arrays.asList(hideDeveloperModeOption));
        addOption(new PrivacyOption11(), privacyCategory);
        addOption(new PrivacyOption12(), privacyCategory);
        addOption(new PrivacyOption13(), privacyCategory);
        addOption(new PrivacyOption14(), privacyCategory);
        addOption(new PrivacyOption15(), privacyCategory);
        addOption(new PrivacyOption16(), privacyCategory);
        addOption(new PrivacyOption17(), privacyCategory);
        addOption(new PrivacyOption18(), privacyCategory);
        // Kept in a field for onActivityResult, which passes it every result with its request
        // code, and for onResume, which re-enables its preferences.
        mSpoofLocationOption = new SpoofLocationOption();
        addOption(mSpoofLocationOption, privacyCategory);
        Option gpsJoystickOption = new PrivacyOption19();
        addOption(gpsJoystickOption, privacyCategory);
        // Only the location option lists gpsJoystickOption; the reverse link is not set.
        mSpoofLocationOption.conflictingOptions.addAll(Arrays.asList(gpsJoystickOption));
        addOption(new PrivacyOption20(), privacyCategory);
        addOption(new PrivacyOption21(), privacyCategory);
        // fakeDateOption and languageOption are kept as locals because display options added later
        // conflict with them.
        Option fakeDateOption = new PrivacyOption22();
        addOption(fakeDateOption, privacyCategory);
        Option languageOption = new PrivacyOption23();
        addOption(languageOption, privacyCategory);
        addOption(new PrivacyOption24(), privacyCategory);
        addOption(new PrivacyOption25(), privacyCategory);
        Option hidePowerSavingModeOption = new PrivacyOption26();
        addOption(hidePowerSavingModeOption, privacyCategory);
        Option fakeBatteryLevelOption = new PrivacyOption27();
        addOption(fakeBatteryLevelOption, privacyCategory);
        // One-way link from hidePowerSavingModeOption to fakeBatteryLevelOption.
        hidePowerSavingModeOption.conflictingOptions.addAll(Arrays.asList(fakeBatteryLevelOption));
        addOption(new PrivacyOption28(), privacyCategory);
        addOption(new PrivacyOption29(), privacyCategory);
        addOption(new PrivacyOption30(), privacyCategory);
        addOption(new PrivacyOption31(), privacyCategory);
        addOption(new PrivacyOption32(), privacyCategory);
        addOption(new PrivacyOption33(), privacyCategory);
        addOption(new PrivacyOption34(), privacyCategory);
        addOption(new PrivacyOption35(), privacyCategory);
        // Kept so removeLauncherIconShortcutsOption can be linked to it both ways in the launching
        // section.
        Option fakeCalculatorOption = new PrivacyOption36();
        addOption(fakeCalculatorOption, privacyCategory);
        addOption(new PrivacyOption37(), privacyCategory);

        addPremiumNoticePreference((PreferenceGroup) findPreference("screen_display_options"));
        PreferenceCategory displayCategory = (PreferenceCategory) findPreference("category_display_options");
        Option popupBlockerOption = new DisplayOption1();
        addOption(popupBlockerOption, displayCategory);
        Option dismissableDialogsOption = new DisplayOption2();
        addOption(dismissableDialogsOption, displayCategory);
        // popupBlockerOption collects dismissableDialogsOption and changeDefaultFontOption here,
        // and blockNotificationsOption later in the notification section.
        popupBlockerOption.conflictingOptions.addAll(Arrays.asList(dismissableDialogsOption));
        Option changeDefaultFontOption = new DisplayOption3();
        addOption(changeDefaultFontOption, displayCategory);
        popupBlockerOption.conflictingOptions.addAll(Arrays.asList(changeDefaultFontOption));
        addOption(new DisplayOption4(), displayCategory);
        addOption(new DisplayOption5(), displayCategory);
        addOption(new DisplayOption6(), displayCategory);
        addOption(new DisplayOption7(), displayCategory);
        addOption(new DisplayOption8(), displayCategory);
        addOption(new DisplayOption9(), displayCategory);
        Option allowDarkModeOption = new DisplayOption10();
        addOption(allowDarkModeOption, displayCategory);
        // allowDarkModeOption builds up the longest list, taking options from privacy, display and
        // launching. wideColorGamutOption follows a similar pattern, and these two list each
        // other.
        allowDarkModeOption.conflictingOptions.addAll(Arrays.asList(hideWifiInfoOption));
        allowDarkModeOption.conflictingOptions.addAll(Arrays.asList(hideDeveloperModeOption));
        Option wideColorGamutOption = new DisplayOption11();
        addOption(wideColorGamutOption, displayCategory);
        allowDarkModeOption.conflictingOptions.addAll(Arrays.asList(popupBlockerOption));
        allowDarkModeOption.conflictingOptions.addAll(Arrays.asList(dismissableDialogsOption));
        allowDarkModeOption.conflictingOptions.addAll(Arrays.asList(wideColorGamutOption));
        wideColorGamutOption.conflictingOptions.addAll(Arrays.asList(popupBlockerOption));
        wideColorGamutOption.conflictingOptions.addAll(Arrays.asList(dismissableDialogsOption));
        wideColorGamutOption.conflictingOptions.addAll(Arrays.asList(allowDarkModeOption));
        Option hideNotchOption = new DisplayOption12();
        addOption(hideNotchOption, displayCategory);
        allowDarkModeOption.conflictingOptions.addAll(Arrays.asList(hideNotchOption));
        wideColorGamutOption.conflictingOptions.addAll(Arrays.asList(hideNotchOption));
        Option densityDpiScaleOption = new DisplayOption13();
        addOption(densityDpiScaleOption, displayCategory);
        allowDarkModeOption.conflictingOptions.addAll(Arrays.asList(densityDpiScaleOption));
        wideColorGamutOption.conflictingOptions.addAll(Arrays.asList(densityDpiScaleOption));
        Option fontScaleOption = new DisplayOption14();
        addOption(fontScaleOption, displayCategory);
        Option disableHardwareAccelerationOption = new DisplayOption15();
        addOption(disableHardwareAccelerationOption, displayCategory);
        allowDarkModeOption.conflictingOptions.addAll(Arrays.asList(disableHardwareAccelerationOption));
        wideColorGamutOption.conflictingOptions.addAll(Arrays.asList(disableHardwareAccelerationOption));
        // One-way link from fontScaleOption to disableHardwareAccelerationOption.
        fontScaleOption.conflictingOptions.addAll(Arrays.asList(disableHardwareAccelerationOption));
        Option webViewSafeBrowsingOption = new DisplayOption16();
        addOption(webViewSafeBrowsingOption, displayCategory);
        allowDarkModeOption.conflictingOptions.addAll(Arrays.asList(webViewSafeBrowsingOption));
        Option multiWindowOption = new DisplayOption17();
        addOption(multiWindowOption, displayCategory);
        allowDarkModeOption.conflictingOptions.addAll(Arrays.asList(multiWindowOption));
        addOption(new DisplayOption18(), displayCategory);
        addOption(new DisplayOption19(), displayCategory);
        addOption(new DisplayOption20(), displayCategory);
        addOption(new DisplayOption21(), displayCategory);
        Option freeFormWindowOption = new DisplayOption22();
        addOption(freeFormWindowOption, displayCategory);
        // fakeDateOption and freeFormWindowOption list each other, so they conflict both ways.
        fakeDateOption.conflictingOptions.addAll(Arrays.asList(freeFormWindowOption));
        freeFormWindowOption.conflictingOptions.addAll(Arrays.asList(fakeDateOption));
        addOption(new DisplayOption23(), displayCategory);
        addOption(new DisplayOption24(), displayCategory);
        addOption(new DisplayOption25(), displayCategory);
        addOption(new DisplayOption26(), displayCategory);
        // Kept for onActivityResult.
        mWelcomeMessageOption = new WelcomeMessageOption();
        addOption(mWelcomeMessageOption, displayCategory);
        addOption(new DisplayOption27(), displayCategory);
        addOption(new DisplayOption28(), displayCategory);
        Option floatingAppOption = new DisplayOption29();
        addOption(floatingAppOption, displayCategory);
        // floatingAppOption and languageOption list each other.
        floatingAppOption.conflictingOptions.addAll(Arrays.asList(languageOption));
        languageOption.conflictingOptions.addAll(Arrays.asList(floatingAppOption));
        addOption(new DisplayOption30(), displayCategory);
        addOption(new DisplayOption31(), displayCategory);
        addOption(new DisplayOption32(), displayCategory);

        addPremiumNoticePreference((PreferenceGroup) findPreference("screen_media_options"));
        PreferenceCategory mediaCategory = (PreferenceCategory) findPreference("category_media_options");
        addOption(new MediaOption1(), mediaCategory);
        addOption(new MediaOption2(), mediaCategory);
        addOption(new MediaOption3(), mediaCategory);
        addOption(new MediaOption4(), mediaCategory);
        addOption(new MediaOption5(), mediaCategory);
        addOption(new MediaOption6(), mediaCategory);
        addOption(new MediaOption7(), mediaCategory);
        addOption(new MediaOption8(), mediaCategory);
        addOption(new MediaOption9(), mediaCategory);
        addOption(new MediaOption10(), mediaCategory);
        // Kept so the volume key options in the navigation section can conflict with it.
        Option volumeControlIndicatorStepOption = new MediaOption11();
        addOption(volumeControlIndicatorStepOption, mediaCategory);
        addOption(new MediaOption12(), mediaCategory);
        addOption(new MediaOption13(), mediaCategory);

        addPremiumNoticePreference((PreferenceGroup) findPreference("screen_navigation_options"));
        PreferenceCategory navigationCategory = (PreferenceCategory) findPreference("category_navigation_options");
        addOption(new NavigationOption1(), navigationCategory);
        Option backAlwaysFinishesOption = new NavigationOption2();
        addOption(backAlwaysFinishesOption, navigationCategory);
        Option floatingBackButtonOption = new NavigationOption3();
        addOption(floatingBackButtonOption, navigationCategory);
        // backAlwaysFinishesOption and floatingBackButtonOption list each other.
        backAlwaysFinishesOption.conflictingOptions.addAll(Arrays.asList(floatingBackButtonOption));
        floatingBackButtonOption.conflictingOptions.addAll(Arrays.asList(backAlwaysFinishesOption));
        addOption(new NavigationOption4(), navigationCategory);
        addOption(new NavigationOption5(), navigationCategory);
        addOption(new NavigationOption6(), navigationCategory);
        addOption(new NavigationOption7(), navigationCategory);
        addOption(new NavigationOption8(), navigationCategory);
        addOption(new NavigationOption9(), navigationCategory);
        Option volumeUpKeyActionOption = new NavigationOption10();
        addOption(volumeUpKeyActionOption, navigationCategory);
        Option volumeDownKeyActionOption = new NavigationOption11();
        addOption(volumeDownKeyActionOption, navigationCategory);
        Option volumeUpDownKeyActionOption = new NavigationOption12();
        addOption(volumeUpDownKeyActionOption, navigationCategory);
        // Each volume key option lists the combined up/down option and the indicator step option,
        // and those two list every other member of the group. The single up and down options do
        // not list each other.
        volumeUpKeyActionOption.conflictingOptions.addAll(Arrays.asList(volumeUpDownKeyActionOption, volumeControlIndicatorStepOption));
        volumeDownKeyActionOption.conflictingOptions.addAll(Arrays.asList(volumeUpDownKeyActionOption, volumeControlIndicatorStepOption));
        volumeUpDownKeyActionOption.conflictingOptions.addAll(Arrays.asList(volumeUpKeyActionOption, volumeDownKeyActionOption, volumeControlIndicatorStepOption));
        volumeControlIndicatorStepOption.conflictingOptions.addAll(Arrays.asList(volumeUpKeyActionOption, volumeDownKeyActionOption, volumeUpDownKeyActionOption));
        addOption(new NavigationOption13(), navigationCategory);
        addOption(new NavigationOption14(), navigationCategory);
        addOption(new NavigationOption15(), navigationCategory);

        addPremiumNoticePreference((PreferenceGroup) findPreference("screen_storage_options"));
        PreferenceCategory storageCategory = (PreferenceCategory) findPreference("category_storage_options");
        addOption(new StorageOption1(), storageCategory);
        addOption(new StorageOption2(), storageCategory);
        addOption(new StorageOption3(), storageCategory);
        addOption(new StorageOption4(), storageCategory);
        addOption(new StorageOption5(), storageCategory);
        // Both storage options are kept in fields: one for onActivityResult, the other for the
        // expansion files dialog.
        mBundleAppDataOption = new BundleAppDataOption();
        addOption(mBundleAppDataOption, storageCategory);
        addOption(new StorageOption6(), storageCategory);
        mPreserveExpansionFilesOption = new PreserveExpansionFilesOption();
        addOption(mPreserveExpansionFilesOption, storageCategory);
        addOption(new StorageOption7(), storageCategory);
        addOption(new StorageOption8(), storageCategory);
        addOption(new StorageOption9(), storageCategory);
        addOption(new StorageOption10(), storageCategory);
        addOption(new StorageOption11(), storageCategory);
        // StorageOption12 is added only up to API 19, and StorageOption13 only below API 24.
        if (Build.VERSION.SDK_INT <= 19) {
            addOption(new StorageOption12(), storageCategory);
        }
        if (Build.VERSION.SDK_INT < 24) {
            addOption(new StorageOption13(), storageCategory);
        }
        addOption(new StorageOption14(), storageCategory);
        addOption(new StorageOption15(), storageCategory);

        addPremiumNoticePreference((PreferenceGroup) findPreference("screen_launching_options"));
        PreferenceCategory launchingCategory = (PreferenceCategory) findPreference("category_launching_options");
        addOption(new LaunchingOption1(), launchingCategory);
        Option launchFromBrowserSchemeOption = new LaunchingOption2();
        addOption(launchFromBrowserSchemeOption, launchingCategory);
        addOption(new LaunchingOption3(), launchingCategory);
        Option autoStartOption = new LaunchingOption4();
        addOption(autoStartOption, launchingCategory);
        // One-way link from launchFromBrowserSchemeOption to autoStartOption.
        launchFromBrowserSchemeOption.conflictingOptions.addAll(Arrays.asList(autoStartOption));
        addOption(new LaunchingOption5(), launchingCategory);
        Option removeLauncherIconShortcutsOption = new LaunchingOption6();
        addOption(removeLauncherIconShortcutsOption, launchingCategory);
        allowDarkModeOption.conflictingOptions.addAll(Arrays.asList(removeLauncherIconShortcutsOption));
        allowDarkModeOption.conflictingOptions.addAll(Arrays.asList(popupBlockerOption));
        // fakeCalculatorOption and removeLauncherIconShortcutsOption list each other.
        fakeCalculatorOption.conflictingOptions.addAll(Arrays.asList(removeLauncherIconShortcutsOption));
        removeLauncherIconShortcutsOption.conflictingOptions.addAll(Arrays.asList(fakeCalculatorOption));
        Option appValidFromOption = new LaunchingOption7();
        addOption(appValidFromOption, launchingCategory);
        addOption(new LaunchingOption8(), launchingCategory);
        addOption(new LaunchingOption9(), launchingCategory);
        addOption(new LaunchingOption10(), launchingCategory);
        addOption(new LaunchingOption11(), launchingCategory);
        addOption(new LaunchingOption12(), launchingCategory);
        addOption(new LaunchingOption13(), launchingCategory);
        addOption(new LaunchingOption14(), launchingCategory);
        addOption(new LaunchingOption15(), launchingCategory);
        addOption(new LaunchingOption16(), launchingCategory);
        addOption(new LaunchingOption17(), launchingCategory);
        addOption(new LaunchingOption18(), launchingCategory);
        addOption(new LaunchingOption19(), launchingCategory);
        addOption(new LaunchingOption20(), launchingCategory);
        addOption(new LaunchingOption21(), launchingCategory);
        Option persistentAppOption = new LaunchingOption22();
        addOption(persistentAppOption, launchingCategory);
        // appValidFromOption and persistentAppOption list each other.
        appValidFromOption.conflictingOptions.addAll(Arrays.asList(persistentAppOption));
        persistentAppOption.conflictingOptions.addAll(Arrays.asList(appValidFromOption));
        addOption(new LaunchingOption23(), launchingCategory);
        addOption(new LaunchingOption24(), launchingCategory);
        addOption(new LaunchingOption25(), launchingCategory);

        addPremiumNoticePreference((PreferenceGroup) findPreference("screen_networking_options"));
        PreferenceCategory networkingCategory = (PreferenceCategory) findPreference("category_networking_options");
        Option hostsBlockerOption = new NetworkingOption1();
        addOption(hostsBlockerOption, networkingCategory);
        Option disableBackgroundNetworkingOption = new NetworkingOption2();
        addOption(disableBackgroundNetworkingOption, networkingCategory);
        Option disableNetworkingWithoutVpnOption = new NetworkingOption3();
        addOption(disableNetworkingWithoutVpnOption, networkingCategory);
        Option disableAllNetworkingOption = new NetworkingOption4();
        addOption(disableAllNetworkingOption, networkingCategory);
        Option wifiStateOption = new NetworkingOption5();
        addOption(wifiStateOption, networkingCategory);
        Option bluetoothStateOption = new NetworkingOption6();
        addOption(bluetoothStateOption, networkingCategory);
        Option disableClearTextNetworkingOption = new NetworkingOption7();
        addOption(disableClearTextNetworkingOption, networkingCategory);
        Option trustAllCertificatesOption = new NetworkingOption8();
        addOption(trustAllCertificatesOption, networkingCategory);
        Option socksProxyOption = new NetworkingOption9();
        addOption(socksProxyOption, networkingCategory);
        // Only disableAllNetworkingOption holds these links; none of the other eight networking
        // options lists it back.
        disableAllNetworkingOption.conflictingOptions.addAll(Arrays.asList(
            hostsBlockerOption, disableBackgroundNetworkingOption, disableNetworkingWithoutVpnOption,
            wifiStateOption, bluetoothStateOption, disableClearTextNetworkingOption, trustAllCertificatesOption, socksProxyOption
        ));

        addPremiumNoticePreference((PreferenceGroup) findPreference("screen_notification_options"));
        PreferenceCategory notificationCategory = (PreferenceCategory) findPreference("category_notification_options");
        addOption(new NotificationOption1(), notificationCategory);
        addOption(new NotificationOption2(), notificationCategory);
        Option blockNotificationsOption = new NotificationOption3();
        addOption(blockNotificationsOption, notificationCategory);
        popupBlockerOption.conflictingOptions.addAll(Arrays.asList(blockNotificationsOption));
        mNotificationSoundOption = new NotificationSoundOption();
        addOption(mNotificationSoundOption, notificationCategory);
        addOption(new NotificationOption4(), notificationCategory);
        addOption(new NotificationOption5(), notificationCategory);
        addOption(new NotificationOption6(), notificationCategory);
        addOption(new NotificationOption7(), notificationCategory);
        addOption(new NotificationOption8(), notificationCategory);
        addOption(new NotificationOption9(), notificationCategory);
        addOption(new NotificationOption10(), notificationCategory);
        addOption(new NotificationOption11(), notificationCategory);
        addOption(new NotificationOption12(), notificationCategory);
        addOption(new NotificationOption13(), notificationCategory);
        // The notification icon option exists only on API 23 and above, so its two-way link with
        // notificationPriorityOption is wired only when the field was set.
        if (Build.VERSION.SDK_INT >= 23) {
            mReplaceNotificationIconOption = new ReplaceNotificationIconOption();
            addOption(mReplaceNotificationIconOption, notificationCategory);
        }
        Option notificationPriorityOption = new NotificationOption14();
        addOption(notificationPriorityOption, notificationCategory);
        if (mReplaceNotificationIconOption != null) {
            mReplaceNotificationIconOption.conflictingOptions.addAll(Arrays.asList(notificationPriorityOption));
            notificationPriorityOption.conflictingOptions.addAll(Arrays.asList(mReplaceNotificationIconOption));
        }
        addOption(new NotificationOption15(), notificationCategory);
        addOption(new NotificationOption16(), notificationCategory);
        addOption(new NotificationOption17(), notificationCategory);
        Option noOngoingNotificationsOption = new NotificationOption18();
        addOption(noOngoingNotificationsOption, notificationCategory);
        Option removeNotificationIconOption = new NotificationOption19();
        addOption(removeNotificationIconOption, notificationCategory);
        // noOngoingNotificationsOption and removeNotificationIconOption list each other.
        noOngoingNotificationsOption.conflictingOptions.addAll(Arrays.asList(removeNotificationIconOption));
        removeNotificationIconOption.conflictingOptions.addAll(Arrays.asList(noOngoingNotificationsOption));
        addOption(new NotificationOption20(), notificationCategory);
        addOption(new NotificationOption21(), notificationCategory);
        addOption(new NotificationOption22(), notificationCategory);
        addOption(new NotificationOption23(), notificationCategory);

        addPremiumNoticePreference((PreferenceGroup) findPreference("screen_android_tv_wear_os_options"));
        PreferenceCategory androidTvCategory = (PreferenceCategory) findPreference("category_android_tv_options");
        Option joystickPointerOption = new TvOption1();
        addOption(joystickPointerOption, androidTvCategory);
        mLeanbackBannerImageOption = new LeanbackBannerImageOption();
        addOption(mLeanbackBannerImageOption, androidTvCategory);
        // joystickPointerOption and the banner option list each other; the banner option is also
        // kept for onActivityResult.
        joystickPointerOption.conflictingOptions.addAll(Arrays.asList(mLeanbackBannerImageOption));
        mLeanbackBannerImageOption.conflictingOptions.addAll(Arrays.asList(joystickPointerOption));
        addOption(new TvOption2(), androidTvCategory);
        addOption(new TvOption3(), androidTvCategory);
        Option makeHomeAppOption = new TvOption4();
        addOption(makeHomeAppOption, androidTvCategory);
        // One-way link to an option from the display section.
        makeHomeAppOption.conflictingOptions.addAll(Arrays.asList(disableHardwareAccelerationOption));
        // TvOption5 is added only when the device is not a television.
        if (!AppGlobals.isTelevision(context)) {
            addOption(new TvOption5(), androidTvCategory);
        }

        // The Wear OS category has no premium notice of its own; it shares the screen that
        // received one above.
        PreferenceCategory wearOsCategory = (PreferenceCategory) findPreference("category_wear_os_options");
        addOption(new WearOsOption1(), wearOsCategory);
        addOption(new WearOsOption2(), wearOsCategory);

        addPremiumNoticePreference((PreferenceGroup) findPreference("screen_automation_options"));
        PreferenceCategory automationCategory = (PreferenceCategory) findPreference("category_automation_options");
        addOption(new AutomationOption1(), automationCategory);
        // AutomationOption2 is added only on API 23 and above.
        if (Build.VERSION.SDK_INT >= 23) {
            addOption(new AutomationOption2(), automationCategory);
        }
        addOption(new AutomationOption3(), automationCategory);
        addOption(new AutomationOption4(), automationCategory);
        addOption(new AutomationOption5(), automationCategory);
        addOption(new AutomationOption6(), automationCategory);
        addOption(new AutomationOption7(), automationCategory);
        addOption(new AutomationOption8(), automationCategory);
        addOption(new AutomationOption9(), automationCategory);

        addPremiumNoticePreference((PreferenceGroup) findPreference("screen_developer_options"));
        PreferenceCategory developerCategory = (PreferenceCategory) findPreference("category_developer_options");
        addOption(new DeveloperOption1(), developerCategory);
        addOption(new DeveloperOption2(), developerCategory);
        addOption(new DeveloperOption3(), developerCategory);
        addOption(new DeveloperOption4(), developerCategory);
        addOption(new DeveloperOption5(), developerCategory);
        addOption(new DeveloperOption6(), developerCategory);
        addOption(new DeveloperOption7(), developerCategory);
        addOption(new DeveloperOption8(), developerCategory);
        addOption(new DeveloperOption9(), developerCategory);
        addOption(new DeveloperOption10(), developerCategory);
        addOption(new DeveloperOption11(), developerCategory);
        addOption(new DeveloperOption12(), developerCategory);
        addOption(new DeveloperOption13(), developerCategory);
        addOption(new DeveloperOption14(), developerCategory);
        addOption(new DeveloperOption15(), developerCategory);
        addOption(new DeveloperOption16(), developerCategory);
        addOption(new DeveloperOption17(), developerCategory);
        addOption(new DeveloperOption18(), developerCategory);
        Option lowMemoryModeOption = new DeveloperOption19();
        addOption(lowMemoryModeOption, developerCategory);
        Option largeHeapSupportOption = new DeveloperOption20();
        addOption(largeHeapSupportOption, developerCategory);
        // lowMemoryModeOption and largeHeapSupportOption list each other.
        lowMemoryModeOption.conflictingOptions.addAll(Arrays.asList(largeHeapSupportOption));
        largeHeapSupportOption.conflictingOptions.addAll(Arrays.asList(lowMemoryModeOption));
        addOption(new DeveloperOption21(), developerCategory);
        addOption(new DeveloperOption22(), developerCategory);
        addOption(new DeveloperOption23(), developerCategory);
        addOption(new DeveloperOption24(), developerCategory);
        addOption(new DeveloperOption25(), developerCategory);

        // The cloning options category gets no premium notice.
        PreferenceCategory cloningOptionsCategory = (PreferenceCategory) findPreference("category_cloning_options");
        Option cloningModeOption = new CloningOption();
        addOption(cloningModeOption, cloningOptionsCategory);
        mSkipNativeLibrariesOption = new SkipNativeLibrariesOption();
        addOption(mSkipNativeLibrariesOption, cloningOptionsCategory);
        Option mergeOriginalClassesDexOption = new CloningOption1();
        addOption(mergeOriginalClassesDexOption, cloningOptionsCategory);
        // cloningModeOption and mergeOriginalClassesDexOption list each other.
        cloningModeOption.conflictingOptions.addAll(Arrays.asList(mergeOriginalClassesDexOption));
        mergeOriginalClassesDexOption.conflictingOptions.addAll(Arrays.asList(cloningModeOption));
        addOption(new CloningOption2(), cloningOptionsCategory);
        // CloningOption3 to CloningOption6 need ART support. Two of them are also left out for one
        // specific original package each.
        if (artSupported) {
            addOption(new CloningOption3(), cloningOptionsCategory);
        }
        if (artSupported) {
            addOption(new CloningOption4(), cloningOptionsCategory);
        }
        if (!"com.facebook.katana".equals(mOriginalPackageName) && artSupported) {
            addOption(new CloningOption5(), cloningOptionsCategory);
        }
        if (!"com.twitter.android".equals(mOriginalPackageName) && artSupported) {
            addOption(new CloningOption6(), cloningOptionsCategory);
        }
        Option signAsSystemAppOption = new CloningOption7();
        addOption(signAsSystemAppOption, cloningOptionsCategory);
        Option installToSdCardOption = new CloningOption8();
        addOption(installToSdCardOption, cloningOptionsCategory);
        // One-way link from signAsSystemAppOption to installToSdCardOption.
        signAsSystemAppOption.conflictingOptions.addAll(Arrays.asList(installToSdCardOption));
        // CloningOption9 is added only when the license has the runtime modding feature.
        if (licensing.hasFeature(RuntimeModdingFeature.class, false)) {
            addOption(new CloningOption9(), cloningOptionsCategory);
        }
        addOption(new CloningOption10(), cloningOptionsCategory);
        addOption(new CloningOption11(), cloningOptionsCategory);
        Option customCertificateOption = new CloningOption12();
        addOption(customCertificateOption, cloningOptionsCategory);
        // removeLauncherIconShortcutsOption, appValidFromOption and customCertificateOption all
        // list each other, so any two of them conflict both ways.
        removeLauncherIconShortcutsOption.conflictingOptions.addAll(Arrays.asList(appValidFromOption));
        removeLauncherIconShortcutsOption.conflictingOptions.addAll(Arrays.asList(customCertificateOption));
        appValidFromOption.conflictingOptions.addAll(Arrays.asList(removeLauncherIconShortcutsOption));
        appValidFromOption.conflictingOptions.addAll(Arrays.asList(customCertificateOption));
        customCertificateOption.conflictingOptions.addAll(Arrays.asList(removeLauncherIconShortcutsOption));
        customCertificateOption.conflictingOptions.addAll(Arrays.asList(appValidFromOption));
        addOption(new CloningOption13(), cloningOptionsCategory);

        // This is the only place mCustomPackageNameOption is assigned, which is why checkOptions
        // checks it for null. It lists the clone number option, but not the other way round.
        mCustomPackageNameOption = new CustomPackageNameOption();
        addOption(mCustomPackageNameOption, cloningOptionsCategory);
        mCustomPackageNameOption.conflictingOptions.addAll(Arrays.asList(mCloneNumberOption));
    }

    /**
     * Adds a notice only for non-premium users and only when the group was found. Order -1 keeps
     * it above options that use a higher order. After a purchase broadcast triggers a rebuild,
     * premium users no longer get it.
     */
    public void addPremiumNoticePreference(PreferenceGroup moddingCategory) {
        Activity activity = getActivity();

        if (!mPremium && moddingCategory != null) {
            Preference preference = new NonClickablePreference(activity);
            preference.setOrder(-1);
            preference.setSummary(R.string.pref_premium_notice_summary);
            PreferenceUtils.addPreference(preference, moddingCategory);
        }
    }

    /**
     * True only when a subclass provides a key and the set stored under it contains this package.
     * The set is read fresh on each call, so setIndividualCloneSettings takes effect at once,
     * including for getSettingsKey.
     */
    public boolean getIndividualCloneSettings() {
        String individualCloneSettingsKey = getIndividualCloneSettingsKey();
        if (individualCloneSettingsKey != null) {
            Set<String> packageNames = mPreferences.preferences.getStringSet(individualCloneSettingsKey, new HashSet<>());
            return packageNames.contains(mPackageName);
        }
        return false;
    }

    /**
     * Returning null turns off per-clone-number settings; getIndividualCloneSettings is then
     * always false.
     */
    public String getIndividualCloneSettingsKey() {
        return null;
    }

    /**
     * Sets up the version label, which opens AppInfoDialog, and the app bundle indicator. It then
     * starts a background thread that checks for expansion files and native libraries and posts
     * any indicators back through mHandler.
     */
    private void checkIndicators(ApplicationInfo applicationInfo) {
        mAppBundle = PackageUtils.isAppBundle(applicationInfo);

        final TextView versionNameText = (TextView) mView.findViewById(R.id.version_name);
        versionNameText.setText(mVersionName);
        versionNameText.setOnClickListener(view -> {
            try {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                AppInfoDialog dialog = new AppInfoDialog(activity, mApkFilePath, mName, mAppBundle, mPackageName, mVersionName, mVersionCode);
                DialogUtils.style(dialog.show());

            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        });

        if (mAppBundle) {
            View indicator = mView.findViewById(R.id.app_bundle);
            indicator.setOnClickListener(view -> showAppBundleDialog());
            indicator.setVisibility(View.VISIBLE);
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    // Expansion files count as present when their total size for the package is
                    // above zero.
                    boolean hasObbFiles = ApkPaths.getExpansionFilesSize(mPackageName) > 0;

                    // Set when ApkPaths.getNativeLibraries returns a non-empty list for the APK
                    // path. It decides whether the native libraries indicator is shown.
                    boolean hasSplitApks = !ApkPaths.getNativeLibraries(mApkFilePath).isEmpty();

                    if (hasObbFiles || hasSplitApks) {
                        // Views may only be touched on the handler's thread, so the results are
                        // posted there. Nothing is posted when neither check found anything.
                        mHandler.post(() -> {
                            if (hasObbFiles) {
                                showExpansionFilesIndicator();
                            }
                            if (hasSplitApks) {
                                showNativeLibrariesIndicator();
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        }.start();
    }

    /**
     * Adds the "new" marker to a title; addOption uses it on screen titles.
     */
    public CharSequence addNewOptionIndicator(CharSequence title) {
        return ThemeHelper.addNewIndicator(getContext(), title);
    }

    /**
     * The default of 0 hides the floating button in inflateListView.
     */
    public int getFabButtonIcon() {
        return 0;
    }

    public void onFabButtonClicked() {}

    /**
     * Ignored when detached, and limited to premium users. The picked file returns through
     * onActivityResult with REQUEST_CODE_LOAD_SETTINGS_FILE and is handled in loadSettingsFile.
     */
    private void onLoadSettingsFile() {
        if (!isAdded()) {
            return;
        }

        if (!mPremium) {
            Activity activity = getActivity();
            new InfoDialog(activity, R.string.title_load_settings, R.string.title_available_in_premium_version, null).show();
            return;
        }

        FileChooser.openFile(this, REQUEST_CODE_LOAD_SETTINGS_FILE,
                R.string.title_load_settings, FILE_EXTENSION_SETTINGS);
    }

    /**
     * The first chooser lists installed clones of this original package. Its "show all" action
     * opens a second chooser with a null filter. Both lead to loadSettingsClonedInstalledClone.
     */
    private void onLoadSettingsClonedInstalledClone() {
        if (!isAdded()) {
            return;
        }

        if (!mPremium) {
            Activity activity = getActivity();
            new InfoDialog(activity, R.string.title_load_settings, R.string.title_available_in_premium_version, null).show();
            return;
        }

        boolean showSystemApps = InstalledAppListFragment.getShowSystemApps();
        new CloneChooserDialog(getContext(), showSystemApps, mOriginalPackageName) {
            @Override
            public void onCloneSelected(String packageName) {
                loadSettingsClonedInstalledClone(packageName);
            }

            @Override
            public void onShowAllClones() {
                new CloneChooserDialog(getContext(), showSystemApps, null) {
                    @Override
                    public void onCloneSelected(String packageName) {
                        loadSettingsClonedInstalledClone(packageName);
                    }
                }.show();
            }
        }.show();
    }

    /**
     * Reads the settings embedded in the installed clone's APK. A missing file, a read error or
     * null settings all end in the error toast. On success, setCloneSettingsMaybeKeepCloneNumber
     * rebuilds the screen before the toast appears.
     */
    private void loadSettingsClonedInstalledClone(String packageName) {
        Logger.debug(TAG, "loadSettingsClonedInstalledAppFile; packageName: " + packageName);

        if (!isAdded()) {
            return;
        }

        try {
            File apkFile = PackageUtils.getApkFile(getContext(), packageName);
            CloneSettings cloneSettings = ApkPaths.readCloneSettings(getContext(), apkFile);
            if (cloneSettings == null) {
                throw new IllegalStateException("No clone settings available.");
            }
            setCloneSettingsMaybeKeepCloneNumber(cloneSettings);
            ThemeHelper.showToast(getActivity(), R.string.title_load_settings_succeeded, false);

        } catch (Exception e) {
            Logger.error(TAG, e);
            ThemeHelper.showErrorToast(getActivity(), R.string.title_load_settings_failed, e);
        }
    }

    /**
     * Same premium gate as loading a settings file. The APK picked by the user returns through
     * REQUEST_CODE_LOAD_SETTINGS_CLONED_APK_FILE.
     */
    private void onLoadSettingsClonedApkFile() {
        if (!isAdded()) {
            return;
        }

        if (!mPremium) {
            Activity activity = getActivity();
            new InfoDialog(activity, R.string.title_load_settings, R.string.title_available_in_premium_version, null).show();
            return;
        }

        FileChooser.openFile(this, REQUEST_CODE_LOAD_SETTINGS_CLONED_APK_FILE,
                R.string.title_load_settings, FILE_EXTENSION_APK);
    }

    /**
     * The stream is closed quietly in finally whether parsing succeeds or throws. The success
     * toast is shown only if nothing threw.
     */
    private void loadSettingsClonedApkFile(Intent intent) {
        try {
            InputStream inputStream = FileChooser.openInputStream(getContext(), intent);
            try {
                loadSettingsClonedApkFile(inputStream);

            } finally {
                IOUtils.closeQuietly(inputStream);
            }

            ThemeHelper.showToast(getActivity(), R.string.title_load_settings_succeeded, false);

        } catch (Exception e) {
            Logger.error(TAG, e);
            ThemeHelper.showErrorToast(getActivity(), R.string.title_load_settings_failed, e);
        }
    }

    /**
     * Unlike the Intent overload, this does not catch errors. Missing settings throw
     * IllegalStateException to the caller.
     */
    public void loadSettingsClonedApkFile(InputStream inputStream) {
        CloneSettings cloneSettings = ApkPaths.readCloneSettingsFromApk(inputStream);
        if (cloneSettings == null) {
            throw new IllegalStateException("No clone settings available.");
        }

        setCloneSettingsMaybeKeepCloneNumber(cloneSettings);
    }

    /**
     * Opens the chosen document, parses it with ApkPaths.readSettingsFile and applies the result.
     * Open, read and apply failures are all logged and reported with the failure toast.
     */
    private void loadSettingsFile(Intent intent) {
        try {
            InputStream inputStream = FileChooser.openInputStream(getContext(), intent);
            try {
                setCloneSettingsMaybeKeepCloneNumber(ApkPaths.readSettingsFile(inputStream));
                ThemeHelper.showToast(getActivity(), R.string.title_load_settings_succeeded, false);

            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
            ThemeHelper.showErrorToast(getActivity(), R.string.title_load_settings_failed, e);
        }
    }

    /**
     * Suggests a file name made from the label plus the extension, for example "Notes.settings".
     * The chosen location returns through REQUEST_CODE_SAVE_SETTINGS to saveSettings.
     */
    public void onSaveSettingsFile() {
        if (!isAdded()) {
            return;
        }

        String fileName = mName + "." + FILE_EXTENSION_SETTINGS;
        FileChooser.saveFile(this, REQUEST_CODE_SAVE_SETTINGS,
                R.string.title_save_settings, fileName, FILE_EXTENSION_SETTINGS, FILE_EXTENSION_SETTINGS);
    }

    private void saveSettings(Intent intent) {
        // A name equal to the app label is cleared on mCloneSettings itself before writing, so the
        // file does not store a name that only repeats the label.
        if (TextUtils.equals(mName, mCloneSettings.name)) {
            mCloneSettings.name = null;
        }

        try {
            OutputStream outputStream = FileChooser.openOutputStream(getContext(), intent);
            try {
                ApkPaths.writeSettingsFile(mCloneSettings, outputStream);

            } finally {
                IOUtils.closeQuietly(outputStream);
            }

            ThemeHelper.showToast(getActivity(), R.string.title_settings_saved, false);

        } catch (Exception e) {
            Logger.error(TAG, e);
            ThemeHelper.showErrorToast(getActivity(), R.string.title_saving_settings_failed, e);
        }
    }

    /**
     * Reads the bundle stored under "CLIPBOARD" in CloneSettingsRepository, not the system
     * clipboard. If nothing is stored, nothing changes and no toast is shown.
     */
    private void onPasteSettings() {
        if (!isAdded()) {
            return;
        }

        try {
            CloneSettingsBundle cloneSettingsBundle = CloneSettingsRepository.getInstance(getContext()).loadCloneSettings("CLIPBOARD");
            if (cloneSettingsBundle != null) {
                setCloneSettingsWithAssets(cloneSettingsBundle);
                ThemeHelper.showToast(getActivity(), R.string.title_settings_pasted, false);
            }

        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Stores the settings and the current asset provider under "CLIPBOARD"; showSettingsPopupMenu
     * enables Paste only when that entry exists. As with saving, a name equal to the label is
     * cleared first.
     */
    public void onCopySettings() {
        if (!isAdded()) {
            return;
        }

        if (TextUtils.equals(mName, mCloneSettings.name)) {
            mCloneSettings.name = null;
        }

        try {
            CloneSettingsRepository.getInstance(getContext()).saveCloneSettings(
                    "CLIPBOARD",
                    new CloneSettingsBundle(mCloneSettings, getAssetProvider())
            );
            ThemeHelper.showToast(getActivity(), R.string.title_settings_copied, false);

        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Premium only. DefaultSettingsDialog is given the repository and the original package name.
     */
    public void onSetDefaultSettings() {
        if (!isAdded()) {
            return;
        }

        if (!mPremium) {
            Activity activity = getActivity();
            new InfoDialog(activity, R.string.title_set_default_settings, R.string.title_available_in_premium_version, null).show();
            return;
        }

        CloneSettingsRepository cloneSettingsRepository = CloneSettingsRepository.getInstance(getContext());
        DefaultSettingsDialog dialog = new DefaultSettingsDialog(getActivity(), cloneSettingsRepository, mOriginalPackageName) {};
        dialog.show();
    }

    /**
     * Stores the current settings as defaults under key. If they equal fresh package defaults,
     * with the same clone number in per-clone-number mode, null is passed instead of a bundle. For
     * example, unchanged settings save null, while one changed option saves the full bundle with
     * its assets.
     */
    public final void saveDefaultSettings(String key) {
        if (!isAdded()) {
            return;
        }

        try {
            CloneSettingsRepository cloneSettingsRepository = CloneSettingsRepository.getInstance(getContext());
            CloneSettings defaultCloneSettings = new CloneSettings();
            setDefaults(defaultCloneSettings);
            if (getIndividualCloneSettings()) {
                defaultCloneSettings.cloneNumber = mCloneSettings.cloneNumber;
            }
            if (defaultCloneSettings.equals(mCloneSettings)) {
                cloneSettingsRepository.saveCloneSettings(key, null);

            } else {
                if (TextUtils.equals(mName, mCloneSettings.name)) {
                    mCloneSettings.name = null;
                }
                cloneSettingsRepository.saveCloneSettings(key, new CloneSettingsBundle(mCloneSettings, getAssetProvider()));
            }
            ThemeHelper.showToast(getActivity(), R.string.title_settings_saved, false);

        } catch (Exception e) {
            Logger.error(TAG, e);
            ThemeHelper.showToast(getActivity(), R.string.title_saving_settings_failed, false);
        }
    }

    /**
     * Lists every option that is enabled and runtime-moddable in a confirmation dialog, or an
     * italic "none" when there are none. OK sends to the clone package computed from the current
     * settings. The dialog can be hidden per package through its do-not-show-again key.
     */
    public void onSendSettingsToClone() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // requires the runtime modding feature
        if (!Licensing.getInstance(activity).hasFeature(RuntimeModdingFeature.class, false)) {
            ThemeHelper.showTextMessage(activity, getString(R.string.title_to_use_feature_please_upgrade, getString(R.string.title_runtime_modding_options)));
            return;
        }

        List<CharSequence> optionTitles = new ArrayList<>();
        for (Option option : mOptions.getAll()) {
            if (option.isEnabled() && option.isRuntimeModdable()) {
                // Each title is wrapped in newlines, so items in the concatenated message are
                // separated by blank lines.
                optionTitles.add("\n");
                optionTitles.add(GraphicsUtils.formatTitle(getString(option.titleRes), activity, option.details));
                optionTitles.add("\n");
            }
        }
        CharSequence optionTitlesString = TextUtils.concat(optionTitles.toArray(new CharSequence[0]));
        if (TextUtils.isEmpty(optionTitlesString)) {
            optionTitlesString = TextUtils.concat("\n", Html.fromHtml("<i>" + getString(R.string.title_none) + "</i>"), "\n");
        }

        // The key includes the package name, so hiding the dialog affects only this app.
        String doNotShowAgainKey = "send_settings_to_clone_info_" + mPackageName;
        DoNotShowAgainDialogBuilder dialog = new DoNotShowAgainDialogBuilder(activity, doNotShowAgainKey, R.string.do_not_show_again_for_this_app);
        dialog.setTitle(R.string.title_send_settings_to_clone);
        dialog.setMessage(TextUtils.concat(
                "\n" + getString(R.string.message_send_settings_to_clone_do_not_overwrite), "\n",
                optionTitlesString, "\n",
                getString(R.string.message_send_settings_to_clone_supported_options)));
        dialog.setPositiveButton(android.R.string.ok, (dialogInterface, button) -> {
            try {
                sendSettingsToClone(getNewPackageName());

            } catch (Exception e) {
                Logger.error(TAG, e);
                ThemeHelper.showErrorDialog(activity, R.string.title_send_settings_to_clone, R.string.title_saving_settings_failed, e);
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.show();
    }

    /**
     * Offers to send after a change made through OptionCallbackImpl. The offer is shown only when
     * batch cloning is off, the option is runtime-moddable and a clone with the computed package
     * name is installed. If the option has MinVersion and the clone records its version in
     * metadata, an older clone gets no offer at all.
     */
    private void maybeSendSettingsToClone(Option option) {
        Logger.debug(TAG, "maybeSendSettingsToClone; option: " + option);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!mCloneSettings.enableBatchCloning && option.isRuntimeModdable()) {
            PackageItemInfo cloneInfo = PackageUtils.getApplicationInfo(activity, getNewPackageName());
            if (cloneInfo != null) {
                MinVersion minVersion = option.getClass().getAnnotation(MinVersion.class);
                if (minVersion != null) {
                    String requiredVersionName = minVersion.value();
                    if (cloneInfo.metaData != null) {
                        String cloneVersionName = cloneInfo.metaData.getString("com.ralralor.appclones.appClonerVersionName");
                        Logger.debug(TAG, "maybeSendSettingsToClone; versionName1: " + requiredVersionName + ", versionName2: " + cloneVersionName);
                        // the clone was built with a version too old for this option
                        if (new VersionComparator().compare(requiredVersionName, cloneVersionName) > 0) {
                            return;
                        }
                    }
                }
                ThemeHelper.showActionMessage(activity, R.string.title_send_settings_to_clone, R.string.send, this::onSendSettingsToClone, false);
            }
        }
    }

    /**
     * Any failure is logged and an empty string is returned, so callers never get an exception or
     * null from here.
     */
    @NonNull
    private String getNewPackageName() {
        try {
            return ApkPaths.getClonePackageName(getContext(), mPackageName, mCloneSettings);

        } catch (Exception e) {
            Logger.error(TAG, e);
            return "";
        }
    }

    /**
     * Silently does nothing without the runtime modding feature. An installed clone gets the
     * settings only when its metadata has a classes version code at or above a fixed threshold and
     * runtimeModdingOptions is not false; otherwise the update dialog is shown. A missing clone
     * gets the not-found message.
     */
    public void sendSettingsToClone(String packageName) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!Licensing.getInstance(activity).hasFeature(RuntimeModdingFeature.class, false)) {
            return;
        }

        try {
            ApplicationInfo applicationInfo = PackageUtils.getApplicationInfo(activity, packageName);
            if (applicationInfo != null) {
                RuntimeSettingsSender runtimeModder = new RuntimeSettingsSender(activity, applicationInfo);
                Bundle metaData = runtimeModder.applicationInfo.metaData;
                // Bundle.getInt returns 0 for a missing key, so a clone without that entry fails
                // the threshold. A missing runtimeModdingOptions flag counts as true.
                boolean runtimeModdingOptions = (
                        metaData != null && metaData.getInt("com.ralralor.appclones.appClonerClassesVersionCode") >= 20180718 &&
                                metaData.getBoolean("com.ralralor.appclones.runtimeModdingOptions", true)
                );
                if (runtimeModdingOptions) {
                    runtimeModder.send(mCloneSettings, true);
                    sendSettingsToCloneShowSuccessMessage(packageName);

                } else {
                    sendSettingsToCloneShowUpdateMessage(packageName);
                }

            } else {
                sendSettingsToCloneShowNoCloneMessage();
            }

        } catch (Exception e) {
            Logger.error(TAG, e);
            Tracking.logException(e);
            ThemeHelper.showErrorDialog(activity, R.string.title_send_settings_to_clone, R.string.title_saving_settings_failed, e);
        }
    }

    private void sendSettingsToCloneShowNoCloneMessage() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.title_send_settings_to_clone);
        // The message combines the app label with the clone number from the current settings.
        String message = getString(R.string.message_no_clone_for_number_found, mName, mCloneSettings.cloneNumber);
        dialog.setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    private void sendSettingsToCloneShowSuccessMessage(String packageName) {
        Context context = getActivity();
        if (context == null) {
            return;
        }

        // Falls back to the package name when the clone has no label.
        String cloneName = PackageUtils.getLabel(context, packageName);
        if (cloneName == null) {
            cloneName = packageName;
        }
        String message = context.getString(R.string.message_send_settings_to_clone_succeeded, cloneName);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.title_settings_sent).setMessage(message);
        Intent intent = PackageUtils.getLaunchIntent(context, packageName);
        // A Launch button is offered only when the clone has a launch intent.
        // FLAG_ACTIVITY_NEW_TASK is set on that intent.
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setPositiveButton(R.string.title_launch, (dialogInterface, which) -> onLaunch(intent));
            builder.setNegativeButton(android.R.string.cancel, null);

        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        builder.show();
    }

    private void sendSettingsToCloneShowUpdateMessage(final String packageName) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.title_send_settings_to_clone)
                .setMessage(R.string.message_updated_clone_to_install_settings_script)
                .setPositiveButton(R.string.title_update_clone, (dialogInterface, button) -> {
                    // Leads to reinstalling the clone with current settings, since a sufficient
                    // classes version or flag was not found on it.
                    sendSettingsToCloneOnUpdate(packageName);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Reinstalls the existing clone. Before installing, the task turns runtime modding options
     * back on and recomputes the added permissions, receivers and activities from the current
     * options. Lookup or start failures show the clone-not-found toast.
     */
    private void sendSettingsToCloneOnUpdate(String packageName) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        try {
            List applications = Collections.singletonList(PackageUtils.getApplicationInfo(getContext(), packageName));
            ApkInstallTask task = new ApkInstallTask(activity, applications, null) {
                @Override
                public CloneSettings prepareCloneSettings(CloneSettings cloneSettings) {
                    cloneSettings.disableRuntimeModdingOptions = false;
                    updatePermissionsReceiversActivities(cloneSettings);
                    return cloneSettings;
                }
            };
            task.start();

        } catch (Exception e) {
            Logger.error(TAG, e);
            ThemeHelper.showToast(activity, R.string.title_clone_not_found, false);
        }
    }

    /**
     * All three search actions start MainActivity with an action string and a "name" extra. Only
     * the web search adds " APK", so an app labelled "Notes" is searched as "Notes APK".
     */
    private void onSearchOnTheWeb() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, MainActivity.class);
        intent.setAction("com.ralralor.appclones.action.SEARCH_ON_THE_WEB");
        intent.putExtra("name", mName + " APK");
        activity.startActivity(intent);
    }

    private void onSearchOnApkMirror() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, MainActivity.class);
        intent.setAction("com.ralralor.appclones.action.SEARCH_ON_APK_MIRROR");
        intent.putExtra("name", mName);
        activity.startActivity(intent);
    }

    private void onSearchOnApkPure() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, MainActivity.class);
        intent.setAction("com.ralralor.appclones.action.SEARCH_ON_APK_PURE");
        intent.putExtra("name", mName);
        activity.startActivity(intent);
    }

    /**
     * A failed launch, for example when no activity matches, is shown as a toast instead of being
     * thrown.
     */
    private void onLaunch(Intent intent) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        try {
            activity.startActivity(intent);

        } catch (Exception e) {
            Logger.error(TAG, e);
            ThemeHelper.showToast(activity, R.string.title_failed_to_start_clone, false);
        }
    }

    /**
     * Each of the three search buttons first dismisses the dialog and then starts its search.
     */
    @SuppressLint("InflateParams")
    private void showAppBundleDialog() {
        Context context = getActivity();
        if (context == null) {
            return;
        }

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_app_bundle, null);

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.title_app_bundle)
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        DialogUtils.style(alertDialog);

        // The message view is looked up by an id from the material library's resources, not this
        // app's.
        TextView messageText = (TextView) content.findViewById(com.google.android.material.R.id.message);
        String message = context.getString(R.string.message_app_bundle_info, mName);
        messageText.setText(message);

        content.findViewById(R.id.search_on_apk_mirror).setOnClickListener(view -> {
            alertDialog.dismiss();
            onSearchOnApkMirror();
        });
        content.findViewById(R.id.search_on_apk_pure).setOnClickListener(view -> {
            alertDialog.dismiss();
            onSearchOnApkPure();
        });
        content.findViewById(R.id.search_on_the_web).setOnClickListener(view -> {
            alertDialog.dismiss();
            onSearchOnTheWeb();
        });
    }

    public void showExpansionFilesIndicator() {
        View indicator = mView.findViewById(R.id.expansion_files);
        indicator.setOnClickListener(view -> showExpansionFilesDialog());
        indicator.setVisibility(View.VISIBLE);
    }

    /**
     * getText keeps the string's styling, and TextUtils.replace swaps "%s" for the expansion files
     * directory path without losing it. The checkbox writes preserveExpansionFiles straight into
     * mCloneSettings, then refreshes the matching option so its preference shows the new state.
     */
    @SuppressLint("InflateParams")
    public void showExpansionFilesDialog() {
        Context context = getActivity();
        if (context == null) {
            return;
        }

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_expansion_files, null);

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.title_expansion_files)
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        DialogUtils.style(alertDialog);

        TextView messageText = (TextView) content.findViewById(com.google.android.material.R.id.message);
        CharSequence message = TextUtils.replace(context.getText(R.string.message_expansion_files_info), new String[] { "%s" }, new String[] { ApkPaths.getExpansionFilesDir().getPath() });
        messageText.setText(message);

        CheckBox preserveCheckbox = (CheckBox) content.findViewById(R.id.preserve_checkbox);
        preserveCheckbox.setChecked(mCloneSettings.preserveExpansionFiles);
        preserveCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mCloneSettings.preserveExpansionFiles = isChecked;
            mPreserveExpansionFilesOption.refresh();
        });
    }

    public void showNativeLibrariesIndicator() {
        View indicator = mView.findViewById(R.id.split_apks);
        indicator.setOnClickListener(view -> showNativeLibrariesDialog());
        indicator.setVisibility(View.VISIBLE);
    }

    /**
     * The message is filled with the titles of the skip-native-libraries and rename-packages
     * preferences. The checkbox writes skipNativeLibraries directly and refreshes the option, just
     * like the expansion files dialog.
     */
    @SuppressLint("InflateParams")
    public void showNativeLibrariesDialog() {
        Context context = getActivity();
        if (context == null) {
            return;
        }

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_split_apks, null);

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.title_split_apks)
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        DialogUtils.style(alertDialog);

        TextView messageText = (TextView) content.findViewById(com.google.android.material.R.id.message);
        String message = context.getString(R.string.message_split_apk_info, context.getString(R.string.pref_skip_native_libraries), context.getString(R.string.pref_rename_packages));
        messageText.setText(message);

        CheckBox skipNativeLibrariesCheckbox = (CheckBox) content.findViewById(R.id.skip_native_libraries_checkbox);
        skipNativeLibrariesCheckbox.setChecked(mCloneSettings.skipNativeLibraries);
        skipNativeLibrariesCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mCloneSettings.skipNativeLibraries = isChecked;
            mSkipNativeLibrariesOption.refresh();
        });
    }

    /**
     * Builds the menu in sections: reset, loading sources, one item per stored "CUSTOM_" default,
     * saving, sending, then copy and paste. Reset is enabled only when the settings differ from
     * the defaults. Paste is enabled only when a "CLIPBOARD" entry exists. Send is shown only when
     * batch cloning is off.
     */
    public void showSettingsPopupMenu(View view) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        CloneSettingsRepository cloneSettingsRepository = CloneSettingsRepository.getInstance(context);
        boolean clipboard = cloneSettingsRepository.hasCloneSettings("CLIPBOARD");

        ActionMenuBuilder menu = new ActionMenuBuilder(context);
        menu.addHeader(0);
        menu.addLabeledItem(R.drawable.ic_clear_black_24dp, menu.context.getString(R.string.title_reset), this::onResetCloneSettings, !isCloneSettingsEmpty());
        menu.addHeader(R.string.title_load_settings);
        menu.addItem(R.drawable.ic_folder_black_24dp, R.string.load_from_file, this::onLoadSettingsFile);
        menu.addItem(R.drawable.ic_archive_black_24dp, R.string.title_load_settings_from_cloned_apk_file, this::onLoadSettingsClonedApkFile);
        menu.addItem(R.drawable.ic_android_black_24dp, R.string.title_load_settings_from_cloned_installed_app, this::onLoadSettingsClonedInstalledClone);
        List<String> defaultKeys = cloneSettingsRepository.listCloneSettings("CUSTOM_");
        for (String key : defaultKeys) {
            // The label is the key without its prefix, so "CUSTOM_com.example.app" is shown as
            // "com.example.app".
            String packageName = StringUtils.removeStart(key, "CUSTOM_");
            menu.addLabeledItem(R.drawable.ic_star_black_24dp, packageName, () -> loadDefaultSettings(key), true);
        }
        menu.addHeader(R.string.title_save_settings);
        menu.addItem(R.drawable.ic_save_black_24dp, R.string.save_to_file, this::onSaveSettingsFile);
        menu.addItem(R.drawable.ic_star_black_24dp, R.string.title_set_default_settings, this::onSetDefaultSettings);
        if (!mCloneSettings.enableBatchCloning) {
            menu.addHeader(0);
            menu.addItem(R.drawable.ic_send_black_24dp, R.string.title_send_settings_to_clone, this::onSendSettingsToClone);
        }
        menu.addHeader(0);
        menu.addItem(R.drawable.ic_content_copy_black_24dp, R.string.title_copy, this::onCopySettings);
        menu.addLabeledItem(R.drawable.ic_content_paste_black_24dp, menu.context.getString(R.string.title_paste), this::onPasteSettings, clipboard);
        menu.show(view);
    }

    /**
     * Loads the bundle stored under the chosen key and applies settings and assets. Any failure
     * gives the plain failure toast.
     */
    private void loadDefaultSettings(String key) {
        if (!isAdded()) {
            return;
        }

        try {
            CloneSettingsBundle cloneSettingsBundle = CloneSettingsRepository.getInstance(getContext()).loadCloneSettings(key);
            setCloneSettingsWithAssets(cloneSettingsBundle);
            ThemeHelper.showToast(getActivity(), R.string.title_load_settings_succeeded, false);

        } catch (Exception e) {
            Logger.error(TAG, e);
            ThemeHelper.showToast(getActivity(), R.string.title_load_settings_failed, false);
        }
    }

    /**
     * Stored defaults are read from the repository only for premium users, since mPremium is
     * passed as loadFromFile. The toast is shown only when a stored default was picked.
     */
    public void onResetCloneSettings() {
        try {
            AtomicBoolean defaultUsed = new AtomicBoolean();
            CloneSettingsBundle defaultCloneSettings = getDefaultCloneSettingsWithAssets(mPremium, defaultUsed);
            setCloneSettingsWithAssets(defaultCloneSettings);
            if (defaultUsed.get()) {
                ThemeHelper.showToast(getActivity(), R.string.title_default_settings_loaded, false);
            }

        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Compares against the defaults the reset would apply, with package defaults and, in
     * per-clone-number mode, the current clone number added. Any error returns false, which leaves
     * Reset enabled.
     */
    private boolean isCloneSettingsEmpty() {
        try {
            CloneSettingsBundle emptyCloneSettings = getDefaultCloneSettingsWithAssets(mPremium, null);
            setDefaults(emptyCloneSettings.cloneSettings);
            if (getIndividualCloneSettings()) {
                emptyCloneSettings.cloneSettings.cloneNumber = mCloneSettings.cloneNumber;
            }
            if (mCloneSettings.equals(emptyCloneSettings.cloneSettings)) {
                return true;
            }

        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return false;
    }

    /**
     * Without a subclass key this does nothing. The stored set is copied before it is changed, as
     * SharedPreferences requires for sets returned by getStringSet. It is committed synchronously
     * before saveCloneSettings, because getSettingsKey re-reads the set to decide whether ":" plus
     * the number goes into the key.
     */
    @SuppressLint("CommitPrefEdits")
    public void setIndividualCloneSettings(int cloneNumber, boolean enabled) {
        String individualCloneSettingsKey = getIndividualCloneSettingsKey();
        if (individualCloneSettingsKey != null) {
            mCloneSettings.cloneNumber = cloneNumber;
            Set<String> existingPackageNames = mPreferences.preferences.getStringSet(individualCloneSettingsKey, new HashSet<>());
            Set<String> newPackageNames = new HashSet<>(existingPackageNames);
            if (enabled) {
                newPackageNames.add(mPackageName);
            } else {
                newPackageNames.remove(mPackageName);
            }
            JsonPreferences.Editor editor = mPreferences.edit();
            editor.editor.putStringSet(individualCloneSettingsKey, newPackageNames);
            editor.commit();

            saveCloneSettings();
            onCloneSettingsLoaded();
        }
    }

    /**
     * Does nothing without an activity. Otherwise it clears every preference, reloads the XML and
     * runs addPreferences, so all options are recreated from the current mCloneSettings. The local
     * broadcast lets other screens update their option indicators.
     */
    public void onCloneSettingsLoaded() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        getPreferenceScreen().removeAll();

        addPreferencesFromResource(R.xml.fragment_detail);

        addPreferences();

        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.ralralor.appclones.intent.action.UPDATE_OPTIONS_INDICATORS"));
    }

    /**
     * Loads only when no settings exist yet, but applies package defaults on every call, including
     * each addPreferences.
     */
    private void initCloneSettings() {
        if (mCloneSettings == null) {
            loadCloneSettings();
        }
        setDefaults(mCloneSettings);
    }

    /**
     * Defaults are keyed by the original package name, not the installed one.
     */
    public void setDefaults(CloneSettings cloneSettings) {
        cloneSettings.setPackageDefaults(mOriginalPackageName);
    }

    /**
     * Builds the key from the prefix and package, adding the clone number in per-clone-number
     * mode, and parses the stored object. If nothing is stored or parsing fails, it falls back to
     * the repository defaults and copies their assets into this fragment's provider.
     */
    public void loadCloneSettingsPreferences(String key) {
        try {
            key = getSettingsKey(key);
            if (mPreferences.contains(key)) {
                mCloneSettings = mPreferences.getObject(key, new CloneSettings());
                return;
            }

        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        CloneSettingsBundle cloneSettingsWithAssets = getDefaultCloneSettingsWithAssets();
        // With settings per clone number, the defaults and their assets belong to the number the
        // key was built with, not to the defaults' own number.
        if (getIndividualCloneSettings()) {
            // The number comes from the current settings, then the remembered last number, then 1.
            cloneSettingsWithAssets.cloneSettings.cloneNumber = mCloneSettings != null ? mCloneSettings.cloneNumber : getIndividualCloneSettingsLastCloneNumber();
        }
        mCloneSettings = cloneSettingsWithAssets.cloneSettings;
        try {
            // A failed asset copy is only logged; the default settings stay in place either way.
            getAssetProvider().copyFrom(cloneSettingsWithAssets.assetProvider);

        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    public void saveCloneSettingsPreferences(String key) {
        key = getSettingsKey(key);
        JsonPreferences.Editor editor = mPreferences.edit();
        // Serializes with the same Gson that mPreferences reads with. apply() writes
        // asynchronously.
        String json = mPreferences.getGson().toJson(mCloneSettings);
        editor.editor.putString(key, json);
        editor.editor.apply();
    }

    /**
     * For example, prefix "x_" and package "com.example.app" give "x_com.example.app". In
     * per-clone-number mode with number 3, the key is "x_com.example.app:3".
     */
    @NonNull
    private String getSettingsKey(String prefix) {
        String key = prefix + mPackageName;
        if (getIndividualCloneSettings()) {
            key += ":" + (mCloneSettings != null ? mCloneSettings.cloneNumber : getIndividualCloneSettingsLastCloneNumber());
        }
        return key;
    }

    /**
     * Always tries the stored defaults, whatever the premium state.
     */
    private CloneSettingsBundle getDefaultCloneSettingsWithAssets() {
        return getDefaultCloneSettingsWithAssets(true, null);
    }

    /**
     * Tries "DEFAULT_" plus the package, then "DEFAULT", and finally a fresh CloneSettings with a
     * DefaultAssetProvider. A stored entry that fails to load falls through to the next step. With
     * loadFromFile false, it goes straight to the fresh pair.
     */
    private CloneSettingsBundle getDefaultCloneSettingsWithAssets(boolean loadFromFile, AtomicBoolean defaultUsed) {
        if (loadFromFile) {
            CloneSettingsRepository cloneSettingsRepository = CloneSettingsRepository.getInstance(getContext());
            String key = "DEFAULT_" + mPackageName;

            if (cloneSettingsRepository.hasCloneSettings(key)) {
                try {
                    if (defaultUsed != null) {
                        defaultUsed.set(true);
                    }
                    return cloneSettingsRepository.loadCloneSettings(key);

                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }

            if (cloneSettingsRepository.hasCloneSettings("DEFAULT")) {
                try {
                    if (defaultUsed != null) {
                        defaultUsed.set(true);
                    }
                    return cloneSettingsRepository.loadCloneSettings("DEFAULT");

                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        }

        // fallback
        CloneSettings cloneSettings = new CloneSettings();
        DefaultAssetProvider assetProvider = new DefaultAssetProvider();
        return new CloneSettingsBundle(cloneSettings, assetProvider);
    }

    /**
     * Returns a new DefaultAssetProvider on every call; subclasses can override it to use other
     * asset storage.
     */
    @NonNull
    public AssetProvider getAssetProvider() {
        return new DefaultAssetProvider();
    }

    /**
     * The settings are applied and the screen rebuilt before the assets are copied. An asset
     * FileNotFoundException reaches the caller after the settings already changed.
     */
    private void setCloneSettingsWithAssets(CloneSettingsBundle cloneSettingsBundle) throws FileNotFoundException {
        setCloneSettingsMaybeKeepCloneNumber(cloneSettingsBundle.cloneSettings);
        getAssetProvider().copyFrom(cloneSettingsBundle.assetProvider);
    }

    /**
     * Needs mCloneSettings to be non-null, since it reads the old clone number first. In
     * per-clone-number mode the new settings take the current number, so loading cannot switch
     * which clone is being edited.
     */
    private void setCloneSettingsMaybeKeepCloneNumber(CloneSettings cloneSettings) {
        int cloneNumber = mCloneSettings.cloneNumber;
        mCloneSettings = cloneSettings;
        if (getIndividualCloneSettings()) {
            mCloneSettings.cloneNumber = cloneNumber;
        }
        // reset the custom package name if the length of the names do not match
        if (!TextUtils.isEmpty(mCloneSettings.customPackageName) && mCloneSettings.customPackageName.length() != mPackageName.length()) {
            Logger.debug(TAG, "setCloneSettingsMaybeKeepCloneNumber; resetting custom package...");
            mCloneSettings.customPackageName = null;
        }
        onCloneSettingsLoaded();
    }

    /**
     * Packages without a remembered number start at 1.
     */
    private int getIndividualCloneSettingsLastCloneNumber() {
        Integer cloneNumber = sIndividualSettingsLastCloneNumber.get(mPackageName);
        return cloneNumber == null ? 1 : cloneNumber;
    }

    /**
     * Passing null forgets the number, so the next lookup returns 1 again.
     */
    public final void setIndividualCloneSettingsLastCloneNumber(Integer cloneNumber) {
        if (cloneNumber != null) {
            sIndividualSettingsLastCloneNumber.put(mPackageName, cloneNumber);
        } else {
            sIndividualSettingsLastCloneNumber.remove(mPackageName);
        }
    }

    /**
     * Results are ignored while detached. Successful results go to the first matching request
     * code, and each match returns so later handlers are not reached. The location option gets its
     * result whatever the result code, and anything else goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_LOAD_SETTINGS_FILE) {
                loadSettingsFile(data);
                return;
            }
            if (requestCode == REQUEST_CODE_LOAD_SETTINGS_CLONED_APK_FILE) {
                loadSettingsClonedApkFile(data);
                return;
            }
            if (requestCode == REQUEST_CODE_SAVE_SETTINGS) {
                saveSettings(data);
                return;
            }
            if (requestCode == ReplaceIconOption.REQUEST_CODE) {
                mReplaceIconOption.imagePicker.onActivityResult(data);
                return;
            }
            if (requestCode == BundleAppDataOption.REQUEST_CODE) {
                mBundleAppDataOption.onActivityResult(data);
                return;
            }
            if (requestCode == WelcomeMessageOption.REQUEST_CODE) {
                mWelcomeMessageOption.onActivityResult(data);
                return;
            }
            if (requestCode == NotificationSoundOption.REQUEST_CODE) {
                mNotificationSoundOption.onActivityResult(data);
                return;
            }
            if (requestCode == ReplaceNotificationIconOption.REQUEST_CODE) {
                mReplaceNotificationIconOption.imagePicker.onActivityResult(data);
                return;
            }
            if (requestCode == LeanbackBannerImageOption.REQUEST_CODE) {
                mLeanbackBannerImageOption.onActivityResult(data);
                return;
            }
        }

        if (requestCode == SpoofLocationOption.REQUEST_CODE) {
            mSpoofLocationOption.onResult(resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts from the plain app icon. It swaps in the replacement launcher icon asset, or the icon
     * from the chosen icon pack, falling back to the original when either cannot load. It then
     * applies any flips and scales the result to 72dp square.
     */
    public final Bitmap getPreviewIcon(CloneSettings cloneSettings) {
        if (mApplicationIcon == null) {
            ToastUtils.showToast(R.string.title_failed_to_load_application_icon);
            return null;
        }

        Context context = getContext();
        Bitmap previewIcon = mApplicationIcon;

        if (cloneSettings.replaceLauncherIcon) {
            // The asset is decoded with a 512 by 512 bound.
            previewIcon = BitmapLoader.load(() -> {
                return getAssetProvider().getInputStream(AssetProvider.AssetType.LAUNCHER_ICON);
            }, 512, 512);
            if (previewIcon == null) {
                previewIcon = mApplicationIcon;
            }

        } else {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String replacementPackageName = defaultSharedPreferences.getString("preferred_icon_pack_package_name", null);
            // The icon pack is used only when the launcher icon is not replaced and an icon pack
            // package is set in the default preferences.
            if (!TextUtils.isEmpty(replacementPackageName)) {
                previewIcon = ApkPaths.loadIconPackIcon(context, replacementPackageName, mPackageName);
                if (previewIcon == null) {
                    previewIcon = mApplicationIcon;
                }
            }
        }

        if (cloneSettings.flipIcon || cloneSettings.flipIconVertically) {
            Matrix matrix = new Matrix();
            // A scale of -1 mirrors an axis. flipIcon alone gives preScale(-1, 1), a left-right
            // mirror, and both flags give (-1, -1), which turns the image by 180 degrees.
            matrix.preScale(cloneSettings.flipIcon ? -1 : 1, cloneSettings.flipIconVertically ? -1 : 1);
            previewIcon = Bitmap.createBitmap(previewIcon, 0, 0, previewIcon.getWidth(), previewIcon.getHeight(), matrix, false);
        }

        int iconSize = UiUtils.dpToPx(context, 72);
        return BitmapScaler.scale(previewIcon, iconSize, iconSize, null);
    }

    /**
     * Null when the host tab or its selected holder cannot be found; inflateListView then falls
     * back to the plain list.
     */
    public ApplicationInfo getApplicationInfo() {
        AppInfoHolder appInfoHolder = getApplicationInfoHolder();
        if (appInfoHolder != null) {
            return appInfoHolder.getApplicationInfo(getContext());
        }
        return null;
    }

    /**
     * The master-detail's selectedItem is cast to AppInfoHolder, so every tab must hold that type.
     */
    public AppInfoHolder getApplicationInfoHolder() {
        MasterDetailFragment<?, ?> masterDetailFragment = getMasterDetailFragment();
        if (masterDetailFragment != null) {
            return (AppInfoHolder) masterDetailFragment.selectedItem;
        }
        return null;
    }

    /**
     * Picks the tab by matching the start of this fragment's tag against the simple names of the
     * four master fragment classes. A missing tag, a missing activity or no match returns null.
     */
    public MasterDetailFragment<?, ?> getMasterDetailFragment() {
        String tag = getTag();
        if (tag != null) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                if (tag.startsWith(OriginalAppsMasterFragment.class.getSimpleName())) {
                    return activity.getOriginalAppsTab();
                }
                if (tag.startsWith(OriginalApksMasterFragment.class.getSimpleName())) {
                    return activity.getOriginalApksTab();
                }
                if (tag.startsWith(ClonedAppsMasterFragment.class.getSimpleName())) {
                    return activity.getClonedAppsTab();
                }
                if (tag.startsWith(ClonedApksMasterFragment.class.getSimpleName())) {
                    return activity.getClonedApksTab();
                }
            }
        }
        return null;
    }

    /**
     * Loads the icon at 72dp only once and caches it on the holder, so later calls return the same
     * drawable.
     */
    public Drawable getApplicationIcon() {
        AppInfoHolder appInfoHolder = getApplicationInfoHolder();
        if (appInfoHolder != null) {
            FragmentActivity activity = getActivity();
            int iconSize = UiUtils.dpToPx(getContext(), 72);
            if (appInfoHolder.icon == null) {
                appInfoHolder.icon = IconLoader.getInstance(activity).loadIcon(appInfoHolder.info, iconSize);
            }
            return appInfoHolder.icon;
        }
        return null;
    }

    public OptionRegistry getOptions() {
        return mOptions;
    }

    /**
     * Options whose ExcludedPackages annotation lists the original package are skipped entirely,
     * with no registry entry and no preference. Others are added to mOptions under the category's
     * key, that list being created on first use, and get a preference bound to the shared
     * callback.
     */
    private void addOption(Option option, PreferenceGroup category) {
        String originalPackageName = mOriginalPackageName;
        ExcludedPackages excludedPackages = option.getClass().getAnnotation(ExcludedPackages.class);
        boolean excluded = (excludedPackages != null && ArrayUtils.indexOf(excludedPackages.packageNames(), originalPackageName) != -1);
        if (excluded) {
            return;
        }

        String key = category.getKey();
        List<Option> options = mOptions.optionsByCategory.get(key);
        if (options == null) {
            options = new ArrayList<>();
            mOptions.optionsByCategory.put(key, options);
        }
        options.add(option);

        PreferenceUtils.addPreference(option.createPreference(mOptionCallback), category);

        // mark the title of the screen containing a new option
        if (option.isNew()) {
            try {
                // The screen key comes from the category key, so "category_media_options" becomes
                // "screen_media_options". If no preference has that key, the category's parent is
                // used. Only screens with a title resource are marked.
                PreferenceScreen screen = (PreferenceScreen) findPreference(category.getKey().replace("category_", "screen_"));
                if (screen == null) {
                    screen = (PreferenceScreen) PreferenceUtils.findParent(getPreferenceScreen(), category);
                }
                if (screen != null && screen.getTitleRes() != 0) {
                    screen.setTitle(addNewOptionIndicator(screen.getTitle()));
                }

            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
    }

    /**
     * When "show_starred_options" is on (the default), the category is cleared and refilled with a
     * header and a second preference for each starred option, in sorted order. The header gets the
     * registry only when modding is supported. When the setting is off, the whole category is
     * removed.
     */
    public void updateStarredOptions() {
        if (mPreferences.preferences.getBoolean("show_starred_options", true)) {
            final PreferenceGroup starredOptionsCategory = (PreferenceCategory) findPreference("category_starred_options");
            starredOptionsCategory.removeAll();

            Context context = getContext();
            OptionRegistry options = PackageNameReplacer.isModdingSupported(mOriginalPackageName) ? mOptions : null;
            starredOptionsCategory.addPreference(new StarredOptionsHeaderPreference(context, options) {});

            Set<String> starredOptionNames = ApkPaths.getStarredOptions(mPreferences);
            for (Option option : mOptions.getAllSorted()) {
                if (starredOptionNames.contains(option.getName())) {
                    starredOptionsCategory.addPreference(option.createPreference(mOptionCallback));
                }
            }

        } else {
            PreferenceUtils.removePreference(getPreferenceScreen(), findPreference("category_starred_options"));
        }
    }

    /**
     * Rebuilds the three sets from scratch and fills them from each option's permissions and its
     * AddReceivers and AddActivities annotations. Options count when enabled, or, with the runtime
     * modding feature, when runtime-moddable and not disabled. With that feature, the clone
     * carries what those options need even while they are off.
     */
    private void updatePermissionsReceiversActivities(CloneSettings cloneSettings) {
        boolean premium = Licensing.getInstance(getContext()).hasFeature(RuntimeModdingFeature.class, false);

        cloneSettings.addPermissions = new HashSet<>();
        cloneSettings.addReceivers = new HashSet<>();
        cloneSettings.addActivities = new HashSet<>();
        for (Option option : mOptions.getAll()) {
            if (option.isEnabled() || (premium && option.isRuntimeModdable() && !cloneSettings.disableRuntimeModdingOptions)) {
                cloneSettings.addPermissions.addAll(option.getPermissions());
                AddReceivers receivers = option.getClass().getAnnotation(AddReceivers.class);
                if (receivers != null) {
                    String[] names = receivers.value();
                    if (names.length > 0) {
                        Collections.addAll(cloneSettings.addReceivers, names);
                    }
                }
                AddActivities activities = option.getClass().getAnnotation(AddActivities.class);
                if (activities != null) {
                    String[] names = activities.value();
                    if (names.length > 0) {
                        Collections.addAll(cloneSettings.addActivities, names);
                    }
                }
            }
        }
        Logger.debug(TAG, "updatePermissionsReceiversActivities; " +
                "cloneSettings.addPermissions: " + cloneSettings.addPermissions + ", " +
                "cloneSettings.addReceivers: " + cloneSettings.addReceivers + ", " +
                "cloneSettings.addActivities: " + cloneSettings.addActivities
        );
    }

    /**
     * Returns whether cloning may go ahead and shows any blocking message itself. Any exception
     * counts as allowed.
     */
    private boolean checkCloningAllowed() {
        try {
            MainActivity activity = (MainActivity) getActivity();

            if (!mPremium) {
                PackageInfo packageInfo = PackageUtils.getOwnPackageInfo(activity);
                // Without package info the install time is 0, so only entries whose threshold is 0
                // apply.
                long installTimestamp = packageInfo != null ? packageInfo.firstInstallTime : 0;
                Long timestamp = PREMIUM_VERSION_PACKAGE_NAMES.get(mPackageName);
                Logger.debug(TAG, "checkCloningAllowed; installTimestamp: " + installTimestamp + ", timestamp: " + timestamp);
                if (timestamp != null && timestamp <= installTimestamp) {
                    AppIssues appIssues = AppIssues.getInstance(activity);
                    // A true result from disallowCloning returns true right away, before any
                    // message is built.
                    if (appIssues.disallowCloning(mPackageName, mVersionCode)) {
                        return true;
                    }

                    String message = activity.getString(R.string.message_app_disabled_cloning_newer_premium_app, mName);
                    String problems = appIssues.getKnownProblemsString(mPackageName, mVersionCode, mName);
                    if (!TextUtils.isEmpty(problems)) {
                        message += "\n\n" + problems;
                    }
                    // The regex puts a zero-width space between a digit and the dot after it, so
                    // "1.5" becomes "1", a zero-width space, ".5".
                    activity.showMessageDialog(message.replaceAll("(\\d)\\.", "$1\u200b."), false);
                    return false;
                }
            }

            // For premium users, and for packages not stopped above, CloneTask.checkAllowed has
            // the final say.
            return CloneTask.checkAllowed(activity, mPackageName, mName, null);

        } catch (Exception e) {
            Logger.error(TAG, e);
            return true;
        }
    }

    /**
     * The task is built from the current app info, settings and asset provider only after both
     * checks pass. ThemeHelper.runWhenReady decides when it starts.
     */
    public void onCloneApp() {
        if (!checkCloningAllowed()) {
            return;
        }

        checkOptions(() -> {
            MainActivity activity = (MainActivity) getActivity();
            if (activity == null) {
                return;
            }

            try {
                CloningProgressHandler progressHandler = new CloningProgressHandler(activity);
                CloneTask cloneTask = new CloneTask(activity, progressHandler, getApplicationInfo(), null, null, mCloneSettings, getAssetProvider());
                ThemeHelper.runWhenReady(cloneTask.activity, cloneTask::start);

            } catch (Exception e) {
                Logger.error(TAG, e);
                ThemeHelper.showErrorToast(getActivity(), R.string.title_cloning_failed, e);
            }
        });
    }

    public void onStarredAppsChanged() {
        try {
            MasterDetailFragment<?, ?> masterDetailFragment = getMasterDetailFragment();
            if (masterDetailFragment != null) {
                // Assumes the master side is a MyMasterFragment; any cast failure is logged.
                MyMasterFragment masterFragment = (MyMasterFragment) masterDetailFragment.master;
                masterFragment.updateData();
            }

        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // If the location option was never created, the null access is caught and ignored.
            for (Preference option : mSpoofLocationOption.preferences) {
                option.setEnabled(true);
            }

        } catch (Exception ignored) {}

        if (sOrientationLock == null) {
            try {
                MasterDetailFragment<?, ?> masterDetailFragment = getMasterDetailFragment();
                // Locking happens only in single-pane layouts, and only when no instance holds the
                // static lock already.
                if (masterDetailFragment != null && !masterDetailFragment.isTwoPane()) {
                    sOrientationLock = new OrientationLock(getActivity());
                }

            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
    }

    /**
     * Runs gates in order, and each may show a dialog and return without calling callback. The
     * gates are premium options for non-premium users, a custom package name without the feature,
     * compatibility warnings on x86 or below API 21, and an ART warning. callback runs either here
     * directly or from the ART dialog's agree button.
     */
    private void checkOptions(Runnable callback) {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        long start = System.currentTimeMillis();

        List<Option> options = mOptions.getAll();

        if (!mPremium) {
            for (Option option : options) {
                // The first enabled premium option is enough to stop.
                if (option.isEnabled() && option.isPremium()) {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.premium_option_title)
                            .setMessage(R.string.premium_option_text)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }
            }
        }

        // The option exists only for packages that support modding.
        if (mCustomPackageNameOption != null && mCustomPackageNameOption.isEnabled() && !((OptionCallbackImpl) mOptionCallback).isCustomPackageNameAllowed()) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.title_custom_package_name_warning)
                    .setMessage(R.string.message_custom_package_name_warning)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }

        // Runs before any path can reach callback, so the CloneTask gets up-to-date permissions,
        // receivers and activities.
        updatePermissionsReceiversActivities(mCloneSettings);

        List<String> abis = AppGlobals.getSupportedAbis();
        // The primary ABI is the first in the list; an empty list gives null, which does not count
        // as x86.
        String primaryAbi = abis.size() > 0 ? abis.get(0) : null;
        boolean x86 = "x86".equals(primaryAbi) || "x86_64".equals(primaryAbi);
        Logger.debug(TAG, "checkOptions; primaryAbi: " + primaryAbi + ", x86: " + x86);

        StringBuilder compatibilityWarning = new StringBuilder();
        for (Option option : options) {
            boolean compatibility = option.getClass().getAnnotation(CompatibilityWarning.class) != null;
            if (compatibility && option.isEnabled()) {
                if (compatibilityWarning.length() > 0) {
                    compatibilityWarning.append("\n");
                }
                // Builds a bullet list such as "• A\n• B".
                compatibilityWarning.append("\u2022 ").append(getString(option.titleRes));
            }
        }
        // These warnings block only on x86 or below API 21, and their dialogs offer only OK. On
        // other devices they are not shown and cloning continues.
        if (compatibilityWarning.length() > 0) {
            if (x86) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.title_hundred_percent_compatibility_not_guaranteed)
                        .setMessage(context.getString(R.string.message_hundred_percent_compatibility_warning,
                                StringUtils.join(abis, ", ")) +
                                "\n\n" + compatibilityWarning)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;

            } else if (Build.VERSION.SDK_INT < 21) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.title_compatibility_not_guaranteed)
                        .setMessage(context.getString(R.string.message_hundred_percent_compatibility_warning_pre_api_21,
                                Build.VERSION.RELEASE) +
                                "\n\n" + compatibilityWarning)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
        }

        // In batch cloning the clone number is logged as null.
        Tracking.logClone(mOriginalPackageName, mCloneSettings.enableBatchCloning ? null : mCloneSettings.cloneNumber);
        for (Option option : options) {
            if (option.isEnabled()) {
                String name = option.getName();
                Logger.debug(TAG, "logCloneOption; name: " + name + ", packageName: " + mOriginalPackageName);
                Tracking.logEvent("ac_clone_option", name, mOriginalPackageName);
            }
        }

        // x86 alone turns the hook on. Otherwise any enabled option that requires it does.
        mCloneSettings.useAndHook = x86;
        for (Option option : options) {
            if (option.requiresHook() && option.isEnabled()) {
                mCloneSettings.useAndHook = true;
                break;
            }
        }

        // With ART no class merge is needed. Without it, merging is turned on only if the user
        // agrees to the warning about ART-required options; Cancel stops the clone.
        if (AppGlobals.isArtSupported()) {
            mCloneSettings.mergeCustomClassesDex = false;
            callback.run();

        } else {
            StringBuilder artWarning = new StringBuilder();
            for (Option option : options) {
                boolean art = option.getClass().getAnnotation(ArtRequired.class) != null;
                if (art && option.isEnabled()) {
                    if (artWarning.length() > 0) {
                        artWarning.append("\n");
                    }
                    artWarning.append("\u2022 ").append(getString(option.titleRes));
                }
            }
            if (artWarning.length() > 0) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.title_limited_compatibility_due_to_android_runtime)
                        .setMessage(context.getString(R.string.message_limited_compatibility_warning_due_to_android_runtime) +
                                "\n\n" + artWarning)
                        .setPositiveButton(R.string.title_i_agree, (di, which) -> {
                            mCloneSettings.mergeCustomClassesDex = true;
                            callback.run();
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();

            } else {
                mCloneSettings.mergeCustomClassesDex = false;
                callback.run();
            }
        }

        // When a dialog defers callback, this time does not include the wait.
        long time = System.currentTimeMillis() - start;
        Logger.debug(TAG, "checkOptions; took: " + time + " millis");
    }

    /**
     * Only direct children that are PreferenceScreens get the handler; nested screens inside them
     * do not.
     */
    private void resizePreferenceScreensWhenOpened(final PreferenceGroup category) {
        for (int i = 0, count = category.getPreferenceCount(); i < count; i++) {
            Preference preference = category.getPreference(i);
            if (preference instanceof PreferenceScreen) {
                resizePreferenceScreenWhenOpened((PreferenceScreen) preference);
            }
        }
    }

    @SuppressLint("RtlHardcoded")
    private void resizePreferenceScreenWhenOpened(final PreferenceScreen preferenceScreen) {
        // The listener logs the screen, then, when the screen has a dialog, takes over the toolbar
        // while it is open. It also fits the dialog window into mPreferenceScreenRect and restores
        // the toolbar on dismiss.
        preferenceScreen.setOnPreferenceClickListener(preference -> {
            String key = preference.getKey();
            if (key != null) {
                if (key.startsWith("screen_")) {
                    // 7 is the length of "screen_", so "screen_media_options" is logged as
                    // "media_options".
                    key = key.substring(7);
                }
                Tracking.logScreen(key, mOriginalPackageName);
            }
            final Dialog dialog = preferenceScreen.getDialog();
            if (dialog != null) {
                try {
                    Activity activity = getActivity();
                    final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                    final DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

                    final ToolbarDialogState toolbarState = new PreferenceScreenToolbarState(this, toolbar, drawerLayout, dialog);

                    // show the screen title in the toolbar while the dialog is open
                    new Handler().post(() -> {
                        String title = Option.toPlainTitle(preferenceScreen.getTitle());
                        // The current icon, title, navigation listener and drawer lock modes are
                        // saved into toolbarState before being replaced, so the dismiss listener
                        // can put them back.
                        toolbarState.savedNavigationIcon = toolbarState.toolbar.getNavigationIcon();
                        toolbarState.toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
                        toolbarState.savedTitle = toolbarState.toolbar.getTitle();
                        toolbarState.toolbar.setTitle(title);
                        try {
                            // The navigation button is read by reflection through the field name
                            // "mNavButtonView". If that fails, the warning is logged and the close
                            // listener is not installed.
                            Field navButtonField = toolbarState.toolbar.getClass().getDeclaredField("mNavButtonView");
                            navButtonField.setAccessible(true);
                            toolbarState.savedNavigationClickListener = ViewUtils.getOnClickListener((View) navButtonField.get(toolbarState.toolbar));
                            toolbarState.toolbar.setNavigationOnClickListener(new ToolbarCloseListener(toolbarState));
                        } catch (Exception e) {
                            Log.w(TAG, e);
                        }
                        try {
                            // The toolbar's menu view is hidden by reflection through "mMenuView".
                            // The dismiss listener makes it visible again the same way.
                            Field menuViewField = toolbarState.toolbar.getClass().getDeclaredField("mMenuView");
                            menuViewField.setAccessible(true);
                            ((View) menuViewField.get(toolbarState.toolbar)).setVisibility(View.GONE);
                        } catch (Exception e) {
                            Log.w(TAG, e);
                        }
                        DrawerLayout stateDrawerLayout = toolbarState.drawerLayout;
                        if (stateDrawerLayout != null) {
                            // Both drawer lock modes are saved before both sides are locked
                            // closed.
                            toolbarState.savedLeftLockMode = stateDrawerLayout.getDrawerLockMode(Gravity.LEFT);
                            toolbarState.savedRightLockMode = toolbarState.drawerLayout.getDrawerLockMode(Gravity.RIGHT);
                            toolbarState.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        }
                    });

                    // Computed lazily if onAttach could not measure it yet.
                    if (mPreferenceScreenRect == null) {
                        updatePreferenceScreenRect();
                    }

                    final Window window = dialog.getWindow();
                    if (window != null) {
                        // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog window reach the
                        // windows behind it.
                        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                        window.setBackgroundDrawableResource(R.drawable.elevation_shadow);

                        try {
                            ListView listView = (ListView) ViewUtils.findChildren(window.getDecorView(), ListView.class).get(0);

                            int maxWidth = UiUtils.dpToPx(window.getContext(), 720);
                            // Centres the content at no more than 720dp wide. For example, a 2000
                            // px wide rectangle with a 1440 px maximum gives 280 px on each side,
                            // and any narrower rectangle gives 0.
                            int padding = (mPreferenceScreenRect.width() - maxWidth) / 2;
                            if (padding < 0) {
                                padding = 0;
                            }

                            int topBottomPadding = 0;
                            // Top and bottom padding of 16dp is added only below API 21.
                            if (Build.VERSION.SDK_INT < 21) {
                                topBottomPadding = UiUtils.dpToPx(window.getContext(), 16);
                            }

                            listView.setPadding(padding, topBottomPadding, padding, topBottomPadding);

                            // The same wrapper as bindPreferences, so clicks inside sub-screens
                            // also record their row view.
                            final AdapterView.OnItemClickListener onItemClickListener = listView.getOnItemClickListener();
                            if (onItemClickListener != null) {
                                listView.setOnItemClickListener((adapterView, view, position, id) -> {
                                    mClickedPreferenceView = view;
                                    onItemClickListener.onItemClick(adapterView, view, position, id);
                                });
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }

                        WindowManager.LayoutParams attrs = window.getAttributes();
                        // With left-top gravity, x and y are absolute offsets, so the dialog
                        // covers exactly the rectangle.
                        attrs.x = mPreferenceScreenRect.left;
                        attrs.y = mPreferenceScreenRect.top;
                        attrs.width = mPreferenceScreenRect.width();
                        attrs.height = mPreferenceScreenRect.height();
                        attrs.gravity = Gravity.LEFT | Gravity.TOP;
                        window.setAttributes(attrs);
                    }

                    // Restores the title, icon, navigation listener, menu visibility and both
                    // drawer lock modes saved when the dialog opened.
                    dialog.setOnDismissListener(dialogInterface -> {
                        toolbarState.toolbar.setTitle(toolbarState.savedTitle);
                        toolbarState.toolbar.setNavigationIcon(toolbarState.savedNavigationIcon);
                        toolbarState.toolbar.setNavigationOnClickListener(toolbarState.savedNavigationClickListener);
                        try {
                            Field menuViewField = toolbarState.toolbar.getClass().getDeclaredField("mMenuView");
                            menuViewField.setAccessible(true);
                            ((View) menuViewField.get(toolbarState.toolbar)).setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            Log.w(TAG, e);
                        }
                        DrawerLayout stateDrawerLayout = toolbarState.drawerLayout;
                        if (stateDrawerLayout != null) {
                            stateDrawerLayout.setDrawerLockMode(toolbarState.savedLeftLockMode, Gravity.LEFT);
                            toolbarState.drawerLayout.setDrawerLockMode(toolbarState.savedRightLockMode, Gravity.RIGHT);
                        }
                    });

                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
            // Returning false leaves the click unconsumed for the framework's own handling.
            return false;
        });
    }

    @NonNull
    private Rect getPreferenceScreenRect() {
        View toolbar = getActivity().findViewById(R.id.app_bar);
        View view = getActivity().findViewById(R.id.cloning_options);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1] - toolbar.getHeight();
        int width = view.getWidth();
        int height = view.getHeight() + toolbar.getHeight();
        return new Rect(x, y, x + width, y + height);
    }

    /**
     * Adopts the new rectangle only when none exists or it is wider or taller, so a smaller
     * measurement never replaces a larger one. Errors, such as views not yet present, are ignored.
     */
    private void updatePreferenceScreenRect() {
        try {
            Rect screenRect = getPreferenceScreenRect();
            if (mPreferenceScreenRect == null ||
                    mPreferenceScreenRect.width() < screenRect.width() ||
                    mPreferenceScreenRect.height() < screenRect.height()) {
                mPreferenceScreenRect = screenRect;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Over 300 ms with deceleration, the list scrolls from 24dp to 0 while fading in. The floating
     * button slides in from 64dp toward the end side, which is negative in right-to-left layouts,
     * and fades in too.
     */
    public void startEntryAnimation() {
        try {
            Context context = getContext();
            final ListView listView = getListView();
            final View fabButton = mView.findViewById(R.id.fab);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(300);
            animatorSet.setInterpolator(new DecelerateInterpolator());
            animatorSet.playTogether(
                    ObjectAnimator.ofInt(listView, "scrollY", UiUtils.dpToPx(context, 24), 0),
                    ObjectAnimator.ofFloat(listView, "alpha", 0, 1),
                    ObjectAnimator.ofFloat(fabButton, "translationX", (UiUtils.isRtl(context) ? -1 : 1) * UiUtils.dpToPx(context, 64), 0),
                    ObjectAnimator.ofFloat(fabButton, "alpha", 0, 1)
            );
            animatorSet.start();

        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Gives options access to the package name, the preview icon and license features. It keeps a
     * copy of the settings so onOptionChanged can tell whether anything actually changed.
     */
    private class OptionCallbackImpl implements OptionCallback {
        // settings as last seen, used to detect changes made by an option
        public CloneSettings lastCloneSettings = CloneSettings.copy(mCloneSettings);

        /**
         * Captured when addPreferences builds the callback, and then used for every feature check
         * below.
         */
        private final Licensing licensing;

        OptionCallbackImpl(Licensing licensing) {
            this.licensing = licensing;
        }

        @NonNull
        public String getNewPackageName() {
            return MyDetailFragment.this.getNewPackageName();
        }

        @Nullable
        public Bitmap getPreviewIcon() {
            // Builds the preview from the current settings at the time of the call, not from the
            // snapshot.
            return MyDetailFragment.this.getPreviewIcon(mCloneSettings);
        }

        public boolean isCustomPackageNameAllowed() {
            return licensing.hasFeature(CustomPackageNameFeature.class, false);
        }

        public boolean hasExtendedFeature() {
            return licensing.hasFeature(ExtendedFeature.class, false);
        }

        public boolean hasAdditionalFeature() {
            return licensing.hasFeature(AdditionalFeature.class, false);
        }

        /**
         * Updates the snapshot and may offer sending only when the settings differ from the last
         * copy. For example, a change event that leaves every value the same does nothing. Errors
         * are logged so an option change never fails.
         */
        public void onOptionChanged(Option option) {
            try {
                if (!lastCloneSettings.equals(mCloneSettings)) {
                    lastCloneSettings = CloneSettings.copy(mCloneSettings);
                    maybeSendSettingsToClone(option);
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
    }
}
