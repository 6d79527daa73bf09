/*
 * Runs the app's main screen: a navigation drawer, a toolbar and a ViewPager of up to five tabs
 * (installed apps, original APKs, cloned apps, cloned APKs and a "my" tab). The original-APKs tab
 * is shown or hidden by the show_original_apks_tab preference, which TabPagerAdapter turns into
 * one of two page lists. onCreate builds everything in a fixed order (preferences, incoming APK or
 * search intents, layout, drawer, tab fragments, adapter, folder icon) and registers local and
 * config broadcast receivers, which onDestroy removes. Requests that need the original-APKs
 * master, such as opened APK files and web search actions, enable that tab and poll on the shared
 * main-thread handler until its master fragment is attached. Purchase state, version changes and
 * clone counts drive dialogs, toolbar titles and badge bitmaps in tab titles and drawer items.
 */
package com.ralralor.appclones.activity;

import app.core.main.ApkPaths;
import app.shared.core.activity.BaseActivity;
import app.shared.core.activity.FolderClickListener;
import app.shared.core.activity.PageChangeListener;
import app.shared.core.billing.Licensing;
import app.shared.core.billing.products.PremiumFeature;
import app.common.core.install.ApkInstaller;
import app.shared.core.install.UpdateChecker;
import appcloner.core.app.master.MasterDetailFragment;
import app.shared.core.tabs.MyTabFragment;
import app.shared.core.text.SpanUtils;
import app.core.main.ui.ThemeHelper;
import app.shared.core.util.Tracking;
import app.base.core.util.Logger;
import shared.clones.core.util.ResultCallback;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.ralralor.appclones.Config;
import com.ralralor.appclones.R;
import com.ralralor.appclones.fragment.ClonedApksDetailFragment;
import com.ralralor.appclones.fragment.ClonedApksMasterFragment;
import com.ralralor.appclones.fragment.ClonedAppsDetailFragment;
import com.ralralor.appclones.fragment.ClonedAppsMasterFragment;
import com.ralralor.appclones.fragment.MyMasterFragment;
import com.ralralor.appclones.fragment.OriginalApksDetailFragment;
import com.ralralor.appclones.fragment.OriginalApksMasterFragment;
import com.ralralor.appclones.fragment.OriginalAppsDetailFragment;
import com.ralralor.appclones.fragment.OriginalAppsMasterFragment;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import helper.AppGlobals;
import helpers.ToastUtils;
import helper.DialogUtils;
import common.UiUtils;
import helper.RetryingTask;
import helper.HtmlUtils;
import helpers.PackageUtils;
import helpers.ViewUtils;
import helper.widget.ShowOnceDialogBuilder;
import helper.widget.TabLayoutUtils;
import helper.widget.ToolbarUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import util.appcompat.OnboardingActivity;

/**
 * installUpdate and isShowingDialog are inherited rather than defined here, and checkPurchases
 * overrides a supertype method.
 */
public class MainActivity extends BaseActivity {
    public static final String LOG_TAG = MainActivity.class.getSimpleName();

    /**
     * Lets other code reach the live activity through getInstance. It is set in onCreate and
     * cleared in onDestroy under the class lock, and being weak it never keeps a destroyed
     * activity alive by itself.
     */
    public static WeakReference<MainActivity> instance;

    /**
     * Created while the activity is constructed, so it uses that thread's looper. All delayed work
     * here shares it: the update pulse (tokened by versionCheckReceiver), tab switching, readiness
     * polling and hiding the rate button.
     */
    public final Handler handler = new Handler();

    public SharedPreferences prefs;
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public ActionBarDrawerToggle drawerToggle;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    /**
     * The five tab fragments are created once per onCreate and held in these fields, and
     * TabPagerAdapter serves these same instances from getItem instead of creating new ones.
     */
    public TabPagerAdapter pagerAdapter;
    public OriginalAppsTab originalAppsTab;
    public OriginalApksTab originalApksTab;
    public ClonedAppsTab clonedAppsTab;
    public ClonedApksTab clonedApksTab;
    public MyTabFragment myTab;

    /**
     * Tab labels keyed by fragment. getPageTitle upper-cases the looked-up value directly, so
     * every fragment in either page list needs an entry here.
     */
    public final Map<Fragment, String> tabTitles = new HashMap<>();

    /**
     * Badge suffixes appended to the cloned tabs' titles, empty for a count below 1. The two
     * counts cache the last value, starting from 0, so the badge setters skip all work when the
     * count has not changed.
     */
    public CharSequence clonedAppsBadgeText = "";
    public CharSequence clonedApksBadgeText = "";
    public int clonedApksBadgeCount;
    public int clonedAppsBadgeCount;

    /**
     * A two-layer icon on the folder button whose transition state follows whether the
     * original-APKs tab is enabled (see updateOriginalTabsMenu).
     */
    public TransitionDrawable folderIconDrawable;
    /**
     * The open premium dialog, kept so checkPurchases can dismiss it once a purchase is found; it
     * is null when no such dialog is open.
     */
    public AlertDialog purchaseDialog;

    /**
     * Static, so the purchase notice appears at most once per process, even when the activity is
     * recreated.
     */
    public static boolean purchaseNoticeShown;

    /**
     * Wall-clock time of the last back press that only showed the exit toast; it stays 0 until the
     * first such press.
     */
    public long lastBackPressTime;

    /**
     * getItemPosition gives the fragment's index in whichever page list is active. The null check
     * covers calls made before onCreate has found the pager.
     */
    public void showOriginalAppsTab() {
        if (viewPager != null) {
            viewPager.setCurrentItem(pagerAdapter.getItemPosition(originalAppsTab));
        }
    }

    public void showMyTab() {
        if (viewPager != null) {
            viewPager.setCurrentItem(pagerAdapter.getItemPosition(myTab));
        }
    }

    /**
     * Returns null before onCreate, after onDestroy, or once the activity has been collected, so
     * callers must check the result.
     */
    public static synchronized MainActivity getInstance() {
        return instance != null ? instance.get() : null;
    }

    /**
     * A static entry point to the instance method; the activity argument must not be null.
     */
    public static boolean isAnyMasterUpdating(MainActivity activity) {
        return activity.isAnyMasterUpdating();
    }

    /**
     * Registered with Config in onCreate. When the config advertises a production version code
     * higher than the installed one, it shows the version banner with a tap-to-install action.
     */
    public final BroadcastReceiver versionCheckReceiver = new BroadcastReceiver() {
        @Override
        @SuppressLint("SetTextI18n")
        public void onReceive(Context context, Intent intent) {
            try {
                Config.Version availableVersion = Config.CURRENT.availableProductionVersion;
                if (availableVersion != null) {
                    int currentVersionCode = PackageUtils.getVersionCode(MainActivity.this);
                    int availableVersionCode = availableVersion.versionCode;

                    // Equal or older codes leave the banner as it is. For example, installed 120
                    // with available 121 shows it, while available 120 does not.
                    if (availableVersionCode > currentVersionCode) {
                        TextView versionTextView = findViewById(R.id.version_text_view);
                        versionTextView.setText(getString(R.string.new_version_available, availableVersion.versionName)
                                + " " + getString(R.string.tap_to_install_the_new_version));
                        versionTextView.setVisibility(View.VISIBLE);
                        versionTextView.setOnClickListener((view) -> installUpdate());

                        // A later broadcast restarts the one pulse loop instead of adding another.
                        handler.removeCallbacksAndMessages(this);
                        // Inside this anonymous receiver, this is the receiver object, which is
                        // the same token onDestroy passes to removeCallbacksAndMessages.
                        pulsePeriodically(versionTextView);
                    }
                }
            } catch (Exception e) {
                Logger.error(LOG_TAG, e);
            }
        }

        // draws attention to the view every 10 seconds while it is visible
        public final void pulsePeriodically(final TextView view) {
            try {
                if (view.getVisibility() == View.VISIBLE) {
                    ViewUtils.pulse(view);
                }
                // The call reschedules itself every 10 s whether or not the view is visible, until
                // onDestroy removes it. While the view is hidden, each pass only skips the pulse.
                handler.postAtTime(() -> pulsePeriodically(view), this, SystemClock.uptimeMillis() + 10_000);
            } catch (Exception e) {
                Logger.error(LOG_TAG, e);
            }
        }
    };

    /**
     * Local broadcast for an app that finished installing. It offers an Open action through
     * ThemeHelper.show only when the package has a launch intent, so packages without a launcher
     * entry get no prompt.
     */
    public final BroadcastReceiver appInstalledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(LOG_TAG, "mAppInstalledInteractiveReceiver.onReceive; intent: " + intent);
            try {
                String packageName = intent.getStringExtra("package_name");
                String baseAppName = intent.getStringExtra("name");
                // A missing extra yields 0, which is passed to cancelNotification as it is.
                int notificationId = intent.getIntExtra("installed_notification_id", 0);

                if (!TextUtils.isEmpty(packageName)) {
                    Intent launchIntent = PackageUtils.getLaunchIntent(context, packageName);

                    if (launchIntent != null) {
                        ThemeHelper.show(MainActivity.this, getString(R.string.an_open_the_new_app, baseAppName), R.string.open,
                                () -> {
                                    try {
                                        // setFlags replaces any flags the launch intent carried
                                        // with FLAG_ACTIVITY_NEW_TASK, so the installed app starts
                                        // in its own task.
                                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(launchIntent);
                                        // The notification is cancelled only after startActivity
                                        // returns without throwing.
                                        ApkInstaller.cancelNotification(MainActivity.this, notificationId);
                                    } catch (Exception e) {
                                        Logger.error(LOG_TAG, e);
                                    }
                                }, true);
                    }
                }
            } catch (Exception e) {
                Logger.error(LOG_TAG, e);
            }
        }
    };

    /**
     * Local broadcast shown when an action needs the base app first; it displays the message with
     * no action button.
     */
    public final BroadcastReceiver appNotInstalledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(LOG_TAG, "mAppNotInstalledInteractiveReceiver.onReceive; intent: " + intent);
            try {
                String baseAppName = intent.getStringExtra("name");
                ThemeHelper.show(MainActivity.this, getString(R.string.an_install_or_uninstall_the_app_first, baseAppName), null, null, true);
            } catch (Exception e) {
                Logger.error(LOG_TAG, e);
            }
        }
    };

    /**
     * Each input kind handled here (generic motion, touch and trackball) delays ThemeHelper's hide
     * by 500 ms before the normal dispatch.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        ThemeHelper.postponeHide(500);
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Exceptions thrown during dispatch are logged and the event is reported as consumed, so a
        // failing view does not take the activity down.
        try {
            ThemeHelper.postponeHide(500);
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
            return true;
        }
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        ThemeHelper.postponeHide(500);
        return super.dispatchTrackballEvent(ev);
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onSaveInstanceState(Bundle outState) {
        // intentionally blank
    }

    /**
     * The steps run in an order that later steps rely on: prefs before the intent handling that
     * reads them, layout before any view lookup, tab fragments before TabPagerAdapter copies them
     * into its lists, and the folder drawable before updateOriginalTabsMenu animates it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppGlobals.init();

        synchronized (MainActivity.class) {
            // Assigned before any other setup, so getInstance already returns this activity while
            // onCreate is still running.
            instance = new WeakReference<>(this);
        }

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Both clears are called through the classes, so these caches belong to no fragment
        // instance and are reset for every new activity.
        OriginalApksMasterFragment.clearCache();
        ClonedApksMasterFragment.clearCache();

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Onboarding starts with request code 1, which onActivityResult maps to the
        // finished-tracking call. It opens on top while the rest of onCreate continues.
        if (!OnboardingActivity.isCompleted(this) && !AppGlobals.isOnboardingDisabled(this)) {
            try {
                Tracking.trackOnboardingStarted();
                startActivityForResult(new Intent(this, OnboardingActivity.class), 1);
            } catch (Exception e) {
                Logger.error(LOG_TAG, e);
            }
        }

        // Incoming intents are handled only on a fresh start, not when the system recreates the
        // activity with saved state.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // An APK opened from another app arrives as ACTION_VIEW with the package-archive MIME
            // type, and its data URI is added as an original APK with no callback. This happens
            // before setContentView, so the pager, drawer and folder icon do not exist yet when
            // addApkFromUri starts.
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && "application/vnd.android.package-archive".equals(intent.getType())) {
                String dataString = intent.getDataString();
                if (!TextUtils.isEmpty(dataString)) {
                    Logger.debug(LOG_TAG, "onCreate; dataString: " + dataString);
                    addApkFromUri(Uri.parse(dataString), null);
                }
            }

            handleSearchIntent(intent);
        }

        setContentView(R.layout.activity_main);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_view);
        // Any exception in this block is logged and skips the rest of the drawer and toolbar
        // setup, so drawerToggle can stay null; updateActionBarTitle checks for that.
        try {
            // Header view 0 is the drawer header that holds the close button and the spacer view.
            final View navHeader = navigationView.getHeaderView(0);
            ImageView closeButton = navHeader.findViewById(R.id.close_button);
            // Auto-mirroring flips the close icon in right-to-left layouts; the call exists only
            // from KitKat onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                closeButton.getDrawable().setAutoMirrored(true);
            }
            closeButton.setOnClickListener((v) -> drawerLayout.closeDrawers());
            // The app bar's height is known only after layout, so the header spacer is sized to
            // match it once the drawer has been laid out.
            ViewUtils.runOnLayout(drawerLayout, () -> {
                try {
                    View headerView = navHeader.findViewById(R.id.header_view);
                    headerView.getLayoutParams().height = findViewById(R.id.app_bar).getHeight();
                    headerView.requestLayout();
                } catch (Exception e) {
                    Logger.error(LOG_TAG, e);
                }
            });
            // Each handled item returns true and closes the drawer, while unknown ids return false
            // so the item is not selected. The link items catch a failure to start the viewer, log
            // it and show an error toast.
            navigationView.setNavigationItemSelectedListener((menuItem) -> {
                switch (menuItem.getItemId()) {
                    case R.id.our_websites:
                        try {
                            Uri uri = Uri.parse("https://blog.example/");
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            Tracking.trackSocialLinkOpened();
                        } catch (Exception e) {
                            Logger.error(LOG_TAG, e);
                            ToastUtils.showErrorToast("Failed to open browser.", e);
                        }
                        drawerLayout.closeDrawers();
                        return true;
                    case R.id.google_plus:
                        try {
                            Uri uri = Uri.parse("https://plus.google.com/communities/example");
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            Tracking.trackSocialLinkOpened();
                        } catch (Exception e) {
                            Logger.error(LOG_TAG, e);
                            ToastUtils.showErrorToast("Failed to open Google+ app or browser.", e);
                        }
                        drawerLayout.closeDrawers();
                        return true;
                    case R.id.homepage:
                        try {
                            Uri uri = Uri.parse("https://app.example");
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            Tracking.trackHomepageOpened();
                        } catch (Exception e) {
                            Logger.error(LOG_TAG, e);
                            ToastUtils.showErrorToast("Failed to open browser.", e);
                        }
                        drawerLayout.closeDrawers();
                        return true;
                    case R.id.twitter:
                        try {
                            Uri uri = Uri.parse("https://twitter.com/example");
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            Tracking.trackSocialLinkOpened();
                        } catch (Exception e) {
                            Logger.error(LOG_TAG, e);
                            ToastUtils.showErrorToast("Failed to open Twitter app or browser.", e);
                        }
                        drawerLayout.closeDrawers();
                        return true;
                    // Tab items switch pages through getItemPosition, so they land on the right
                    // page with either page list.
                    case R.id.cloned_apks:
                        showClonedApksTab();
                        drawerLayout.closeDrawers();
                        return true;
                    case R.id.cloned_apps:
                        showClonedAppsTab();
                        drawerLayout.closeDrawers();
                        return true;
                    case R.id.original_apks:
                        showOriginalApksTab();
                        drawerLayout.closeDrawers();
                        return true;
                    case R.id.original_apps:
                        showOriginalAppsTab();
                        drawerLayout.closeDrawers();
                        return true;
                    case R.id.my:
                        showMyTab();
                        drawerLayout.closeDrawers();
                        return true;
                    case R.id.send_feedback:
                        AppGlobals.sendEmail(MainActivity.this, "support@app.example", true);
                        Tracking.trackSendFeedback();
                        drawerLayout.closeDrawers();
                        return true;
                    case R.id.settings:
                        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                        Tracking.trackSettingsOpened();
                        drawerLayout.closeDrawers();
                        return true;
                    case R.id.website:
                        openWebsite();
                        drawerLayout.closeDrawers();
                        return true;
                    case R.id.whats_new:
                        showWhatsNewDialog();
                        drawerLayout.closeDrawers();
                        return true;
                }
                return false;
            });

            // The toolbar becomes the support action bar before the toggle is built, and syncState
            // matches the toggle's icon to the drawer's current state.
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_opened, R.string.drawer_closed);
            drawerLayout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();
        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
        }

        // The fragments and their titles are created before the adapter because TabPagerAdapter's
        // constructor adds these fields to its lists, and null fields there would break every page
        // lookup.
        originalAppsTab = new OriginalAppsTab();
        tabTitles.put(originalAppsTab, getString(R.string.apps));

        originalApksTab = new OriginalApksTab();
        tabTitles.put(originalApksTab, getString(R.string.original_apks));

        clonedAppsTab = new ClonedAppsTab();
        tabTitles.put(clonedAppsTab, getString(R.string.cloned_apps));

        clonedApksTab = new ClonedApksTab();
        tabTitles.put(clonedApksTab, getString(R.string.cloned_apks));

        myTab = new MyTabFragment();
        tabTitles.put(myTab, getString(R.string.my));

        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.container);
        // A limit of 5 covers every page in the longer list, so all tab fragments stay created and
        // their masters stay reachable from updateMenuItems and isAnyMasterUpdating.
        viewPager.setOffscreenPageLimit(5);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new PageChangeListener(this));
        // setupWithViewPager builds the tab labels from getPageTitle, so later badge changes reach
        // the tabs only through notifyDataSetChanged.
        tabLayout.setupWithViewPager(viewPager);

        final ImageView folderButton = findViewById(R.id.folder_button);
        // Layer 0 is the open-folder icon and layer 1 the closed one. startTransition moves toward
        // layer 1 and reverseTransition moves back.
        Drawable[] drawables = new Drawable[] {
                getResources().getDrawable(R.drawable.ic_folder_open_white_24dp),
                getResources().getDrawable(R.drawable.ic_folder_white_24dp)
        };
        folderIconDrawable = new TransitionDrawable(drawables);
        folderButton.setImageDrawable(folderIconDrawable);
        folderButton.setOnClickListener(new FolderClickListener(this));

        // After layout, the folder button takes the width and start margin of the toolbar's
        // navigation button so the two line up; nothing changes when the bounds are null.
        ViewUtils.runOnLayout(folderButton, () -> {
            try {
                int[] size = ToolbarUtils.getNavigationButtonBounds(toolbar);
                if (size != null) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) folderButton.getLayoutParams();
                    layoutParams.width = size[0];
                    // setMarginStart exists from API 17, and older versions fall back to the left
                    // margin.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        layoutParams.setMarginStart(size[1]);
                    } else {
                        layoutParams.leftMargin = size[1];
                    }
                    folderButton.requestLayout();
                }
            } catch (Exception e) {
                Logger.error(LOG_TAG, e);
            }
        });

        // With now set to true, an enabled tab jumps straight to layer 1 and a disabled tab leaves
        // the icon on layer 0 without animating.
        updateOriginalTabsMenu(true);

        try {
            // The lock screen opens on every onCreate when a non-empty master password is stored
            // or fingerprint unlock is on; an empty stored password alone does not trigger it.
            if (!TextUtils.isEmpty(prefs.getString("master_password", null)) || prefs.getBoolean("unlock_using_fingerprint", false)) {
                startActivity(new Intent(this, MasterPasswordActivity.class));
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
        }

        try {
            // The receivers are registered here and removed in onDestroy. Through
            // LocalBroadcastManager they receive only broadcasts sent inside this process.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.registerReceiver(appInstalledReceiver, new IntentFilter("com.ralralor.appclones.action.APP_INSTALLED_INTERACTIVE"));
            localBroadcastManager.registerReceiver(appNotInstalledReceiver, new IntentFilter("com.ralralor.appclones.action.APP_NOT_INSTALLED_INTERACTIVE"));

            Config.registerOnConfigUpdatedReceiver(this, versionCheckReceiver);
        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
        }

        // An icon pack is loaded only when a preferred pack package name is stored.
        final String packageName = prefs.getString("preferred_icon_pack_package_name", null);
        if (!TextUtils.isEmpty(packageName)) {
            ApkPaths.loadIconPack(this, packageName);
        }

        // doProbe runs on its own named thread, off the main thread.
        new Thread("Probe Thread") {
            @Override
            public void run() {
                doProbe(MainActivity.this);
            }
        }.start();

        Logger.debug(LOG_TAG, "initAds; ");
    }

    /**
     * The first readiness check runs 50 ms later, and runAfterOriginalApksReady then keeps
     * retrying until the original-APKs master is attached.
     */
    public final void runWhenReady(final Runnable runnable) {
        handler.postDelayed(() -> runAfterOriginalApksReady(runnable), 50);
    }

    @Keep
    public void doProbe(Context context) {
        // do nothing
    }

    /**
     * Failures in super.onDestroy are logged so the cleanup below still runs: the static instance
     * is cleared, the local and config receivers are unregistered, and the banner's pulse
     * callbacks are removed by their token.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
        }

        synchronized (MainActivity.class) {
            instance = null;
        }

        try {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.unregisterReceiver(appInstalledReceiver);
            localBroadcastManager.unregisterReceiver(appNotInstalledReceiver);

            Config.unregisterOnConfigUpdatedReceiver(this, versionCheckReceiver);
        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
        }
        handler.removeCallbacksAndMessages(versionCheckReceiver);
    }

    /**
     * Search actions sent to the running activity get the same handling as in onCreate, but APK
     * view intents arriving here are not handled.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleSearchIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the onboarding request from onCreate, and code 2 refreshes the current master
        // list.
        if (requestCode == 1) {
            Tracking.trackOnboardingFinished();
        } else if (requestCode == 2) {
            refreshCurrentFragment();
        }
    }

    /**
     * Opens the companion app's store page right away. Three seconds later it records the rate
     * flag and hides the rate button, so showRateCompanionAppIfNeeded no longer shows it.
     */
    public void onRateCompanionApp(View v) {
        Logger.debug(LOG_TAG, "onRateCompanionApp; ");
        handler.postDelayed(() -> {
            try {
                prefs.edit().putBoolean("rate_companion_app", true).apply();
                findViewById(R.id.rate_button_container).setVisibility(View.GONE);
            } catch (Exception e) {
                Logger.error(LOG_TAG, e);
            }
        }, 3_000);
        AppGlobals.openPlayStore(this, "com.ralralor.appclones.premium");
        Tracking.trackRateCompanionApp();
    }

    /**
     * The toolbar shows the selected item's text and an up arrow only when the current tab is an
     * attached MasterDetailFragment showing its detail pane with a non-null selection. Every other
     * case shows the app name with the drawer icon.
     */
    public void updateActionBarTitle() {
        try {
            Fragment fragment = getCurrentFragment();

            String title = null;
            if (fragment instanceof MasterDetailFragment) {
                // Returning early leaves the toolbar as it is until the fragment is attached.
                if (!fragment.isAdded()) {
                    Logger.debug(LOG_TAG, "updateActionBarTitle; fragment not yet added");
                    return;
                }
                MasterDetailFragment masterDetail = (MasterDetailFragment) fragment;
                if (!masterDetail.isMasterShown()) {
                    Object selectedItem = masterDetail.selectedItem;
                    title = selectedItem != null ? selectedItem.toString() : null;
                }
            }

            final ActionBar actionBar = getSupportActionBar();
            final ActionBarDrawerToggle actionBarDrawerToggle = getDrawerToggle();

            if (actionBar != null && actionBarDrawerToggle != null) {
                if (title != null) {
                    actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
                    // Up returns this tab to its master list; the listener keeps the fragment that
                    // was current when this method ran.
                    actionBarDrawerToggle.setToolbarNavigationClickListener((view) -> {
                        try {
                            if (fragment instanceof MasterDetailFragment) {
                                ((MasterDetailFragment) fragment).showMaster();
                            }
                        } catch (Exception e) {
                            Logger.error(LOG_TAG, e);
                        }
                    });
                    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setTitle(title);
                } else {
                    // Turning the indicator off first means setDrawerIndicatorEnabled(true) is
                    // always applied from the off state.
                    if (actionBarDrawerToggle.isDrawerIndicatorEnabled()) {
                        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
                    }
                    actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
                    actionBar.setTitle(com.wang.avi.R.string.app_name);
                }
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
        }
    }

    /**
     * Highlights the current tab, gives options-menu ownership to that tab alone, then invalidates
     * the menu so it is rebuilt from that tab.
     */
    public void updateMenuItems() {
        Fragment currentFragment = getCurrentFragment();

        // update the tabs colors
        try {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                View tabView = TabLayoutUtils.getTabView(tabLayout.getTabAt(i));
                if (tabView != null) {
                    // The current tab gets a translucent white background and every other tab
                    // becomes transparent.
                    tabView.setBackgroundColor(i == viewPager.getCurrentItem() ? 0x31FFFFFF : Color.TRANSPARENT);
                }
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
        }

        // only the current tab contributes to the options menu
        OriginalAppsMasterFragment originalAppsMaster = originalAppsTab.master;
        // A master may still be null before its tab fragment has created it, so each one is
        // checked before use.
        if (originalAppsMaster != null) {
            originalAppsMaster.setHasOptionsMenu(currentFragment == originalAppsTab);
        }

        OriginalApksMasterFragment originalApksMaster = originalApksTab.master;
        if (originalApksMaster != null) {
            originalApksMaster.setHasOptionsMenu(currentFragment == originalApksTab);
        }

        ClonedAppsMasterFragment clonedAppsMaster = clonedAppsTab.master;
        if (clonedAppsMaster != null) {
            clonedAppsMaster.setHasOptionsMenu(currentFragment == clonedAppsTab);
        }

        ClonedApksMasterFragment clonedApksMaster = clonedApksTab.master;
        if (clonedApksMaster != null) {
            clonedApksMaster.setHasOptionsMenu(currentFragment == clonedApksTab);
        }

        // myTab has no master field and is set in onCreate, so it is used directly without a null
        // check.
        myTab.setHasOptionsMenu(currentFragment == myTab);

        supportInvalidateOptionsMenu();
    }

    public void openWebsite() {
        AppGlobals.openUrl(this, getString(R.string.website), "https://app.example");
        Tracking.trackOpenWebsite();
    }

    /**
     * The UpdateChecker singleton is created once with the application context, which outlives
     * this activity, and is asked to check on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        Tracking.trackAppResumed();

        if (UpdateChecker.instance == null) {
            UpdateChecker.instance = new UpdateChecker(getApplicationContext());
        }
        UpdateChecker.instance.check();
    }

    /**
     * Shows the config's welcome text for the device language, falling back to English, at most
     * once per distinct message.
     */
    public final void showWelcomeMessage() {
        try {
            // welcome messages in different languages
            Map<String, String> welcomeMessages = Config.CURRENT.welcomeMessages;
            if (welcomeMessages != null && !welcomeMessages.isEmpty()) {
                // get the current language
                String lang;
                try {
                    lang = getResources().getConfiguration().locale.getLanguage();
                } catch (Exception e) {
                    lang = Locale.getDefault().getLanguage();
                }
                // choose the best message to display
                String message = welcomeMessages.get(lang);
                // For example, language fr with only en and de entries shows the English text;
                // when neither entry exists, nothing is shown.
                if (TextUtils.isEmpty(message)) {
                    message = welcomeMessages.get("en");
                }
                if (!TextUtils.isEmpty(message)) {
                    // show the message once
                    String key = "welcome_message_" + Math.abs(message.hashCode());
                    // The key comes from the message's hash, so a changed message gets a new key
                    // and shows again. Math.abs of Integer.MIN_VALUE stays negative, which only
                    // adds a minus sign to the key.
                    AlertDialog dialog = new ShowOnceDialogBuilder(this, key, R.string.an_one_time_message)
                        .setTitle(com.wang.avi.R.string.app_name)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                    DialogUtils.applyStyle(dialog);
                    DialogUtils.applyTextStyle(dialog);
                }
            }
        } catch (Throwable e) {
            Logger.error(LOG_TAG, e);
        }
    }

    /**
     * Compares the installed version code with the one stored last time. A missing value reads as
     * 0, so a first run also counts as an update. The new code is stored before the notice is
     * shown, so each version is announced once.
     */
    public final void showWhatsNewIfUpdated() {
        try {
            int versionCode = PackageUtils.getVersionCode(this);
            int lastVersionCode = prefs.getInt("last_version_code", 0);
            if (versionCode != lastVersionCode) {
                prefs.edit().putInt("last_version_code", versionCode).apply();

                // whats new
                ThemeHelper.show(this, getString(R.string.new_version_is_now_available, "Example App " + PackageUtils.getVersionName(this)), R.string.window_chart,
                    () -> {
                        try {
                            showWhatsNewDialog();
                        } catch (Exception e) {
                            Logger.error(LOG_TAG, e);
                        }
                    }, true);
            }
            // The welcome message is skipped while another dialog is showing and is checked again
            // on the next call.
            if (!isShowingDialog()) {
                showWelcomeMessage();
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
        }
    }

    /**
     * Builds the release notes from an HTML string resource, swaps known image placeholders for
     * drawables, and shows them in a styled dialog titled with the version name.
     */
    public final void showWhatsNewDialog() {
        boolean german = false;
        try {
            // If the locale cannot be read, german stays false and the bullet indent applies.
            german = "de".equals(getResources().getConfiguration().locale.getLanguage());
        } catch (Exception e) {
        }

        CharSequence changes = HtmlUtils.fromHtml(getText(R.string.whats_new_changes));
        // indent a leading bullet, except for German
        if (!german && changes.toString().startsWith("\u2022")) {
            changes = TextUtils.concat(" ", changes);
        }

        try {
            // Each placeholder tag in the text is replaced by its drawable; if the replacement
            // fails, the text keeps the raw tags.
            Map<String, Integer> imageResourceIdByTag = new HashMap<>();
            imageResourceIdByTag.put("{{PREVIEW_CRYPTO_PAYMENT_METHODS}}", R.drawable.preview_crypto_payment_methods);
            imageResourceIdByTag.put("{{PREVIEW_PREFERENCES_EDITOR}}", R.drawable.preview_preferences_editor);
            imageResourceIdByTag.put("{{PREVIEW_HOSTS_BLOCKER}}", R.drawable.preview_hosts_blocker);
            changes = SpanUtils.replaceImageTags(this, changes, imageResourceIdByTag);
        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.new_version_is_now_available, PackageUtils.getVersionName(this)))
            .setMessage(changes)
            .setPositiveButton(android.R.string.ok, null)
            .show();
        DialogUtils.applyStyle(dialog);
        DialogUtils.applyTextStyle(dialog);
        Tracking.trackWhatsNewShown();
    }

    /**
     * Looks up the PremiumFeature product in the licensing product map and starts its purchase
     * flow from this activity.
     */
    public void startPurchase() {
        Licensing licensing = Licensing.getInstance(this);
        licensing.purchase(this, PremiumFeature.class.cast(licensing.products.get(PremiumFeature.class)), null);
    }

    /**
     * Only an attached tab that is showing its master list is refreshed; detail panes and the my
     * tab are left alone.
     */
    public void refreshCurrentFragment() {
        try {
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof MasterDetailFragment) {
                MasterDetailFragment masterDetail = (MasterDetailFragment) fragment;
                if (masterDetail.isAdded()) {
                    if (masterDetail.isMasterShown()) {
                        masterDetail.refreshMaster();
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
        }
    }

    /**
     * True when any of the four master lists reports it is updating. Any exception, including a
     * master that is not a MyMasterFragment, reads as false.
     */
    public final boolean isAnyMasterUpdating() {
        try {
            return isUpdating(originalApksTab)
                    || isUpdating(originalAppsTab)
                    || isUpdating(clonedAppsTab)
                    || isUpdating(clonedApksTab);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A null tab, or a master not yet created, counts as not updating.
     */
    public final boolean isUpdating(MasterDetailFragment<?, ?> tab) {
        if (tab != null) {
            MyMasterFragment master = (MyMasterFragment) tab.master;
            if (master != null) {
                return master.isUpdating();
            }
        }
        return false;
    }

    @Nullable
    public final Fragment getCurrentFragment() {
        // viewPager is read outside any try, so this must not be called before onCreate has set
        // it.
        return getFragmentAt(viewPager.getCurrentItem());
    }

    /**
     * Maps a pager index to the fragment in the adapter's active list. An index outside that list
     * is logged and gives null.
     */
    @Nullable
    public final Fragment getFragmentAt(int index) {
        Fragment fragment = null;
        try {
            fragment = ((TabPagerAdapter) viewPager.getAdapter()).getPageList().get(index);
        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
        }
        return fragment;
    }

    public void showOriginalApksTab() {
        if (viewPager != null) {
            viewPager.setCurrentItem(pagerAdapter.getItemPosition(originalApksTab));
        }
    }

    public void showClonedApksTab() {
        if (viewPager != null) {
            viewPager.setCurrentItem(pagerAdapter.getItemPosition(clonedApksTab));
        }
    }

    public void showClonedAppsTab() {
        if (viewPager != null) {
            viewPager.setCurrentItem(pagerAdapter.getItemPosition(clonedAppsTab));
        }
    }

    /**
     * Brings the folder icon and the drawer's original-APKs item in line with the preference. With
     * now set to true the animation is skipped, and the icon is left untouched when the tab is
     * off.
     */
    public final void updateOriginalTabsMenu(final boolean now) {
        boolean showTab = isOriginalApksTabEnabled();
        // update the folder icon; an APK opened with the app gets here from onCreate before the
        // icon exists, and onCreate sets it afterwards
        if (folderIconDrawable == null) {
            Logger.debug(LOG_TAG, "updateOriginalTabsMenu; no folder icon yet");
        } else if (showTab) {
            // A duration of 0 jumps to the closed-folder layer; otherwise the change animates over
            // 250 ms.
            folderIconDrawable.startTransition(now ? 0 : 250);
        } else if (!now) {
            folderIconDrawable.reverseTransition(250);
        }
        try {
            // Before the drawer exists this throws, and the exception is only logged.
            navigationView.getMenu().findItem(R.id.original_apks).setVisible(showTab);
        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
        }
    }

    /**
     * Each of the three search actions takes its query from the name extra and runs the matching
     * original-APKs master method once that tab is ready. Any other action is ignored.
     */
    public final void handleSearchIntent(Intent intent) {
        Logger.debug(LOG_TAG, "handleSearchApkIntent; i: " + intent);
        if ("com.ralralor.appclones.action.SEARCH_ON_APK_MIRROR".equals(intent.getAction())) {
            String name = intent.getStringExtra("name");
            runWhenReady(() -> getOriginalApksTab().master.onAddFromApkMirror(name));
        } else if ("com.ralralor.appclones.action.SEARCH_ON_APK_PURE".equals(intent.getAction())) {
            String name = intent.getStringExtra("name");
            runWhenReady(() -> getOriginalApksTab().master.onAddFromApkPure(name));
        } else if ("com.ralralor.appclones.action.SEARCH_ON_THE_WEB".equals(intent.getAction())) {
            String name = intent.getStringExtra("name");
            runWhenReady(() -> getOriginalApksTab().master.onAddFromWeb(name));
        }
    }

    /**
     * Serves the tab fragments from one of two fixed lists, chosen by showOriginalApksTab. With
     * the tab the positions are 0 apps, 1 original APKs, 2 cloned apps, 3 cloned APKs and 4 my;
     * without it, cloned apps move to 1 and the rest shift down by one.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        public final List<Fragment> tabsWithoutOriginalApks = new ArrayList<>();
        public final List<Fragment> tabsWithOriginalApks = new ArrayList<>();

        public boolean showOriginalApksTab;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);

            try {
                // If the preference cannot be read, the flag stays false and the shorter list is
                // used.
                showOriginalApksTab = isOriginalApksTabEnabled();
            } catch (Exception e) {
                Logger.error(LOG_TAG, e);
            }

            tabsWithoutOriginalApks.add(originalAppsTab);
            tabsWithoutOriginalApks.add(clonedAppsTab);
            tabsWithoutOriginalApks.add(clonedApksTab);
            tabsWithoutOriginalApks.add(myTab);

            tabsWithOriginalApks.add(originalAppsTab);
            tabsWithOriginalApks.add(originalApksTab);
            tabsWithOriginalApks.add(clonedAppsTab);
            tabsWithOriginalApks.add(clonedApksTab);
            tabsWithOriginalApks.add(myTab);
        }

        @NonNull
        public final List<Fragment> getPageList() {
            return showOriginalApksTab ? tabsWithOriginalApks : tabsWithoutOriginalApks;
        }

        @Override
        public int getCount() {
            return getPageList().size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // A fragment missing from the active list returns POSITION_NONE, so after
            // notifyDataSetChanged the pager drops the original-APKs page when the shorter list is
            // active and re-indexes the others.
            int index = getPageList().indexOf(object);
            if (index == -1) {
                return POSITION_NONE;
            }
            return index;
        }

        @Override
        public long getItemId(int position) {
            // Every tab is a distinct class, so the class hash gives each page an id that stays
            // the same when the page moves between positions. FragmentPagerAdapter uses this id to
            // find a fragment it has already added.
            Fragment fragment = getPageList().get(position);
            return fragment.getClass().hashCode();
        }

        @Override
        public Fragment getItem(int position) {
            return getPageList().get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Fragment fragment = getPageList().get(position);
            // Titles are upper-cased with the English locale so the casing does not depend on the
            // device language, and the cloned tabs get their badge span appended.
            CharSequence title = tabTitles.get(fragment).toUpperCase(Locale.ENGLISH);
            if (fragment == clonedAppsTab) {
                title = TextUtils.concat(title, clonedAppsBadgeText);
            } else if (fragment == clonedApksTab) {
                title = TextUtils.concat(title, clonedApksBadgeText);
            }
            return title;
        }
    }

    /**
     * Back exits only when pressed again within 2 s. For example, presses at 10,000 ms and 11,500
     * ms exit, while a second press at 12,500 ms shows the toast again and restarts the window.
     * Because lastBackPressTime starts at 0, the first press after launch always shows the toast.
     */
    @Override
    public void onBackPressed() {
        long currentTimeMillis = System.currentTimeMillis();
        long elapsedMillis = currentTimeMillis - lastBackPressTime;
        boolean exitApp = elapsedMillis < 2_000;
        if (exitApp) {
            try {
                super.onBackPressed();
            } catch (Exception e) {
                Logger.error(LOG_TAG, e);
            }
        } else {
            lastBackPressTime = currentTimeMillis;
            ToastUtils.showToast(R.string.an_press_back_again_to_exit);
        }
    }

    /**
     * Runs the task at once on the calling thread, unlike runWhenReady.
     */
    public void runNow(Runnable runnable) {
        runnable.run();
    }

    public OriginalAppsTab getOriginalAppsTab() {
        return originalAppsTab;
    }

    public OriginalApksTab getOriginalApksTab() {
        return originalApksTab;
    }

    public ClonedAppsTab getClonedAppsTab() {
        return clonedAppsTab;
    }

    public ClonedApksTab getClonedApksTab() {
        return clonedApksTab;
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /**
     * Defaults to false, so the original-APKs tab stays hidden until something enables it.
     */
    public boolean isOriginalApksTabEnabled() {
        return prefs.getBoolean("show_original_apks_tab", false);
    }

    /**
     * Turns the original-APKs tab on, then checks whether its master is attached. If it is, the
     * method shows the master list and runs the task 250 ms later; if not, it tries again in 50 ms
     * with no limit on attempts. Each pass calls enableOriginalApksTab again, which queues another
     * switch to page 1.
     */
    public final void runAfterOriginalApksReady(final Runnable runnable) {
        Logger.debug(LOG_TAG, "handleSearchApkIntent; ");

        enableOriginalApksTab();

        final OriginalApksTab originalApksTab = getOriginalApksTab();
        boolean ready = false;
        if (originalApksTab != null) {
            final OriginalApksMasterFragment master = originalApksTab.master;
            if (master != null && master.isAdded()) {
                // The tab is returned to its master list before the delayed task acts on the
                // master.
                originalApksTab.showMaster();
                handler.postDelayed(runnable, 250);
                ready = true;
            }
        }
        if (!ready) {
            handler.postDelayed(() -> runAfterOriginalApksReady(runnable), 50);
        }
    }

    /**
     * Enables the tab if needed, then after 250 ms switches to page 1, which is the original-APKs
     * position once the longer list is active.
     */
    public void enableOriginalApksTab() {
        boolean showTab = isOriginalApksTabEnabled();
        if (!showTab) {
            setOriginalApksTabEnabled(true);
            updateOriginalTabsMenu(false);
        }
        // show the original apks tab
        handler.postDelayed(() -> {
            try {
                viewPager.setCurrentItem(1);
            } catch (Exception e) {
                Logger.error(LOG_TAG, e);
            }
        }, 250);
    }

    /**
     * Saves the preference first, then updates the adapter only when the value really changes. If
     * the adapter does not exist yet, the failure is logged and the constructor later reads the
     * saved value.
     */
    public final void setOriginalApksTabEnabled(boolean enabled) {
        prefs.edit().putBoolean("show_original_apks_tab", enabled).apply();
        try {
            TabPagerAdapter pagerAdapter = this.pagerAdapter;
            if (pagerAdapter.showOriginalApksTab != enabled) {
                pagerAdapter.showOriginalApksTab = enabled;
                pagerAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
        }
    }

    /**
     * Makes sure the original-APKs tab exists, then passes the URI to that tab's master through
     * RetryingTask. The callback receives false when the task reports an error; otherwise it is
     * handed on to addOriginalApk.
     */
    public void addApkFromUri(final Uri uri, @Nullable final ResultCallback<Boolean> resultCallback) {
        if (!isOriginalApksTabEnabled()) {
            setOriginalApksTabEnabled(true);
            updateOriginalTabsMenu(false);
        }

        new RetryingTask() {
            @Override
            public void onError(Throwable exception) {
                super.onError(exception);

                if (resultCallback != null) {
                    resultCallback.onResult(false);
                }
            }
        }.start(() -> {
            // Page 1 is the original-APKs position in the longer list, which the preference change
            // above selects.
            viewPager.setCurrentItem(1);
            OriginalApksMasterFragment master = originalApksTab.master;
            master.addOriginalApk(MainActivity.this, uri, resultCallback);
        }, 100, 100, 10);
    }

    /**
     * Only a change in count does any work. The badge text is stored before the UI-thread update
     * so getPageTitle sees it when notifyDataSetChanged rebuilds the titles. A count of 0 clears
     * both the title badge and the drawer item's badge.
     */
    public void setClonedApksBadge(int clonedApksCount) {
        if (clonedApksCount != clonedApksBadgeCount) {
            clonedApksBadgeCount = clonedApksCount;
            clonedApksBadgeText = getBadgeText(clonedApksCount);
            runOnUiThread(() -> {
                try {
                    pagerAdapter.notifyDataSetChanged();
                    MenuItem clonedApks = navigationView.getMenu().findItem(R.id.cloned_apks);
                    Bitmap badgeBitmap = createBadgeBitmap(clonedApksCount, false);
                    if (badgeBitmap != null) {
                        ImageView imageView = new ImageView(MainActivity.this);
                        imageView.setImageBitmap(badgeBitmap);
                        clonedApks.setActionView(imageView);
                    } else {
                        clonedApks.setActionView(null);
                    }
                } catch (Exception e) {
                    Logger.error(LOG_TAG, e);
                }
            });
        }
    }

    /**
     * Follows the same flow as setClonedApksBadge, for the cloned-apps tab and its drawer item.
     */
    public void setClonedAppsBadge(int clonedAppsCount) {
        if (clonedAppsCount != clonedAppsBadgeCount) {
            clonedAppsBadgeCount = clonedAppsCount;
            clonedAppsBadgeText = getBadgeText(clonedAppsCount);
            runOnUiThread(() -> {
                try {
                    pagerAdapter.notifyDataSetChanged();
                    MenuItem clonedApps = navigationView.getMenu().findItem(R.id.cloned_apps);
                    Bitmap badgeBitmap = createBadgeBitmap(clonedAppsCount, false);
                    if (badgeBitmap != null) {
                        ImageView imageView = new ImageView(MainActivity.this);
                        imageView.setImageBitmap(badgeBitmap);
                        clonedApps.setActionView(imageView);
                    } else {
                        clonedApps.setActionView(null);
                    }
                } catch (Exception e) {
                    Logger.error(LOG_TAG, e);
                }
            });
        }
    }

    /**
     * If the premium dialog cannot be shown, the purchase flow starts directly, unless
     * showWhatsNew is true, as it is when called from checkPurchases.
     */
    public void showPurchaseErrorDialog(final boolean showWhatsNew) {
        try {
            showPurchaseInfoDialog(getText(R.string.please_purchase_app_cloner_premium), showWhatsNew);
        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
            if (!showWhatsNew) {
                startPurchase();
            }
        }
    }

    /**
     * The rate button appears once count reaches 3, premium is purchased and the rate flag is
     * unset; for example, a count of 2 does nothing. The view change is posted to the UI thread.
     */
    public void showRateCompanionAppIfNeeded(int count) {
        if (count >= 3 && Licensing.getInstance(this).isPurchased(PremiumFeature.class, false)
                && !prefs.getBoolean("rate_companion_app", false)) {
            runOnUiThread(() -> findViewById(R.id.rate_button_container).setVisibility(View.VISIBLE));
        }
    }

    /**
     * Builds the badge for tab titles: three spaces followed by an image span of the small badge,
     * or empty text for counts below 1.
     */
    public final CharSequence getBadgeText(int count) {
        Bitmap badgeBitmap = createBadgeBitmap(count, true);
        if (badgeBitmap == null) {
            return "";
        }
        return TextUtils.concat("   ", SpanUtils.imageSpan("", this, badgeBitmap, DynamicDrawableSpan.ALIGN_BASELINE));
    }

    /**
     * Draws a round badge. Counts below 1 give null, 1 to 9 give the digit, and anything above 9
     * gives the text 9+. Small badges, used in tab titles, are 19 dp with a white fill and
     * primary-colored text; large ones, used in the drawer, are 24 dp with a dark primary fill and
     * white text.
     */
    public final Bitmap createBadgeBitmap(int count, boolean useSmallFont) {
        if (count < 1) {
            return null;
        }
        int textColor = getResources().getColor(R.color.colorPrimary);
        int bgColor = getResources().getColor(R.color.colorPrimaryDark);

        int size = UiUtils.dpToPx(this, useSmallFont ? 19f : 24f);

        if (useSmallFont) {
            bgColor = Color.WHITE;
        }
        if (!useSmallFont) {
            textColor = Color.WHITE;
        }

        // The badge is drawn 1 dp above the bitmap's center.
        int y = -UiUtils.dpToPx(this, 1f);
        String text = count > 9 ? "9+" : Integer.toString(count);

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFCCCCCC);

        float centerX = size / 2f;
        float centerY = size / 2f + y;
        float strokeWidth = size / 15f;
        // A corner radius equal to half the side turns the rounded rectangle into a circle. For
        // example, at 24 px the radius is 10.08 px, which leaves about 1.9 px of margin on each
        // side.
        float radius = size * 0.42f;

        paint.setColor(bgColor);
        canvas.drawRoundRect(new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius),
                radius, radius, paint);

        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setShadowLayer(0, 0, 0, 0);
        float outerRadius = radius - strokeWidth / 3f;
        canvas.drawRoundRect(new RectF(centerX - outerRadius, centerY - outerRadius, centerX + outerRadius, centerY + outerRadius),
                outerRadius, outerRadius, paint);
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(textColor);
        paint.setTypeface(Typeface.create((Typeface) null, Typeface.BOLD));
        // Two-character text uses 55% of the size instead of 60% so that 9+ fits; at 24 px that is
        // 13.2 px instead of 14.4 px.
        paint.setTextSize(size * (text.length() > 1 ? 0.55f : 0.6f));
        paint.setTextAlign(Paint.Align.CENTER);

        Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // Adding half the text's height above the baseline to centerY centers the glyphs
        // vertically on the circle.
        canvas.drawText(text, centerX, centerY + Math.abs(textBounds.top) / 2, paint);

        return bitmap;
    }

    @Keep
    public static void nic(Object o) {
    }

    @Keep
    public static void nec(Object o) {
    }

    @Keep
    public static void ndc(Object o) {
    }

    @Keep
    public static void nxc(Object o) {
    }

    /**
     * Refreshes purchases and acts on the result. With premium, it dismisses an open purchase
     * dialog and shows what's new; without premium, the purchase notice appears once per process.
     * It then sets the drawer's my and what's-new titles and, if no notice was shown, runs the
     * what's-new check.
     */
    @Override
    public void checkPurchases(final boolean showErrorMessage) {
        Logger.debug(LOG_TAG, "checkPurchases; showErrorMessage: " + showErrorMessage);

        Licensing licensing = Licensing.getInstance(this);

        licensing.refreshPurchases(showErrorMessage, () -> {
            try {
                if (licensing.isPurchased(PremiumFeature.class, false)) {
                    // The dismissal happens only while a purchase dialog is still open; with none
                    // open, the what's-new check waits for the end of this callback.
                    if (purchaseDialog != null) {
                        Logger.debug(LOG_TAG, "checkPurchases; dismissing purchase info dialog...");

                        purchaseDialog.dismiss();
                        purchaseDialog = null;

                        showWhatsNewIfUpdated();
                    }
                } else {
                    // With showWhatsNew set to true, the notice's Later button takes over the
                    // what's-new check, and the check at the end is skipped because the flag is
                    // now set.
                    if (!purchaseNoticeShown) {
                        showPurchaseErrorDialog(true);
                        purchaseNoticeShown = true;
                    }
                }

                // update my menu item
                Menu menu = navigationView.getMenu();
                CharSequence myItemTitle = getText(R.string.my);
                try {
                    String productTitle = getString(R.string.app_cloner_premium);
                    // The premium product name is added on a second line in a small condensed
                    // font; if that fails, the plain title is used.
                    myItemTitle = TextUtils.concat(myItemTitle, "\n", Html.fromHtml(
                            "<font face=\"sans-serif-condensed,sans-serif\" size=\"14\"><small>" + productTitle + "</small></font>"));
                } catch (Exception e) {
                    Logger.error(LOG_TAG, e);
                }
                menu.findItem(R.id.my).setTitle(myItemTitle);

                // update whats new menu item
                menu.findItem(R.id.whats_new).setTitle(getString(R.string.new_version_is_now_available, PackageUtils.getVersionName(this)));

                if (!purchaseNoticeShown) {
                    showWhatsNewIfUpdated();
                }
            } catch (Exception e) {
                Logger.error(LOG_TAG, e);
            }
        });
    }

    /**
     * Stores the dialog in purchaseDialog so checkPurchases can dismiss it. Purchase starts the
     * flow, and Later runs the what's-new check only when showWhatsNew is true.
     */
    public void showPurchaseInfoDialog(CharSequence message, final boolean showWhatsNew) {
        purchaseDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.premium)
            .setMessage(message)
            .setPositiveButton(R.string.purchase, (dialog, which) -> startPurchase())
            .setNegativeButton(R.string.later, (dialog, which) -> {
                if (showWhatsNew) {
                    showWhatsNewIfUpdated();
                }
            })
            .show();
        DialogUtils.applyStyle(purchaseDialog);
        DialogUtils.applyTextStyle(purchaseDialog);
    }

    /**
     * Each tab is its own empty subclass that binds a master and a detail fragment type; the
     * distinct classes give distinct ids in TabPagerAdapter.getItemId.
     */
    public static class OriginalAppsTab extends MasterDetailFragment<OriginalAppsMasterFragment, OriginalAppsDetailFragment> {}

    public static class OriginalApksTab extends MasterDetailFragment<OriginalApksMasterFragment, OriginalApksDetailFragment> {}

    public static class ClonedAppsTab extends MasterDetailFragment<ClonedAppsMasterFragment, ClonedAppsDetailFragment> {}

    public static class ClonedApksTab extends MasterDetailFragment<ClonedApksMasterFragment, ClonedApksDetailFragment> {}
}
