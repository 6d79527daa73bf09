package app.core.common.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.base.core.util.Logger;
import app.common.core.fragment.AppListFragment;
import app.core.main.ApkPaths;
import app.core.main.ui.ThemeHelper;

import base.cloner.app.AppInfoHolder;

import com.ralralor.appclones.AppIssues;
import com.ralralor.appclones.R;

import helpers.ToastUtils;
import helpers.PackageUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A master list of installed apps: the subclass picks and groups them in getAllApps(), which runs
 * off the main thread; this class loads the list and offers the per-app actions.
 */
public abstract class InstalledAppListFragment extends AppListFragment {
    public static final String TAG = InstalledAppListFragment.class.getSimpleName();

    /** Window in which an install or update counts as recent: two days. */
    public static final long RECENTLY_INSTALLED_MILLIS = 2L * 24 * 60 * 60 * 1000;

    /**
     * Whether system apps (and disabled apps) are listed.
     */
    public static boolean sShowSystemApps;

    /** Counts the loads, so only the latest one fills the list. */
    private int mUpdateGeneration;

    public static boolean getShowSystemApps() {
        return sShowSystemApps;
    }

    /**
     * The rows of the list, headers included. Runs on a worker thread.
     */
    public abstract List<AppInfoHolder> getAllApps();

    /**
     * The installed apps with their meta-data, as a list that may be changed; system apps (other
     * than updated ones) are left out unless sShowSystemApps. Null when they cannot be read.
     */
    @Nullable
    public List<ApplicationInfo> getInstalledApplications() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        try {
            // Copied so entries can be removed whatever kind of list the PackageManager returned.
            List<ApplicationInfo> applications = new ArrayList<>(
                    context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA));
            if (!sShowSystemApps) {
                for (Iterator<ApplicationInfo> it = applications.iterator(); it.hasNext(); ) {
                    ApplicationInfo applicationInfo = it.next();
                    // A preinstalled app that received an update has both flags and stays listed.
                    if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                            && (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                        it.remove();
                    }
                }
            }
            return applications;
        } catch (Exception e) {
            Logger.error(TAG, e);
            return null;
        }
    }

    /**
     * For a clone the version of the original it was made from (its versionCode meta-data),
     * else the installed version code; -1 when unknown.
     */
    public int getVersionCode(ApplicationInfo applicationInfo) {
        Bundle metaData = applicationInfo.metaData;
        if (metaData != null) {
            // -1 doubles as "absent", so meta-data that holds -1 falls through to the installed
            // version code.
            int versionCode = metaData.getInt(ApkPaths.META_VERSION_CODE, -1);
            if (versionCode != -1) {
                return versionCode;
            }
        }
        Context context = getContext();
        if (context == null) {
            return -1;
        }
        try {
            return context.getPackageManager().getPackageInfo(applicationInfo.packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * When the app was installed or last updated, if that was within RECENTLY_INSTALLED_MILLIS;
     * else null.
     */
    @Nullable
    public static Long getRecentlyInstalledTimestamp(PackageManager packageManager, ApplicationInfo applicationInfo) {
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(applicationInfo.packageName, 0);
            // An app that was never updated has lastUpdateTime equal to firstInstallTime, so the
            // later of the two stands for both cases.
            long timestamp = Math.max(packageInfo.firstInstallTime, packageInfo.lastUpdateTime);
            long age = System.currentTimeMillis() - timestamp;
            // Zero means no time is known, and a negative age is a time in the future. Installed
            // 30 hours ago: age 108,000,000 < 172,800,000, so it counts.
            if (timestamp > 0 && age >= 0 && age < RECENTLY_INSTALLED_MILLIS) {
                return timestamp;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug(TAG, "getRecentlyInstalledTimestamp; not installed: " + applicationInfo.packageName);
        }
        return null;
    }

    /**
     * Loads the list: getAllApps() on a worker thread, then the adapter is filled again (with the
     * search query applied) on the main thread, and the scroll position and the preselection are
     * restored.
     */
    @Override
    public void updateData() {
        super.updateData();

        // Selections refer to rows that are about to be replaced.
        if (mActionModeHelper != null) {
            mActionModeHelper.finish();
        }
        if (mAdapter == null) {
            return;
        }

        rememberScrollPosition();
        // Stays true until the latest load's result is handled; a superseded load leaves resetting
        // it to the newer one.
        mUpdating = true;
        final int generation = ++mUpdateGeneration;

        new Thread("Load " + getClass().getSimpleName()) {
            @Override
            public void run() {
                List<AppInfoHolder> apps = null;
                try {
                    // On failure the result is null, which keeps the current rows.
                    apps = getAllApps();
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                final List<AppInfoHolder> result = apps;
                mHandler.post(() -> {
                    // A dropped result does not touch mUpdating, since the newer load still owns
                    // it.
                    if (generation != mUpdateGeneration) {
                        return;
                    }
                    try {
                        // The fragment may have been detached while the thread ran.
                        if (isAdded()) {
                            if (result != null) {
                                mAdapter.clear();
                                mAdapter.addAll(result);
                                // addAll fills the adapter unfiltered, so the current query is
                                // applied again.
                                mAdapter.getFilter().filter(mQuery);
                            }
                            // Restored even after a failed load, so the position is not lost.
                            recallScrollPosition();
                            if (result != null) {
                                preselectFirstItem();
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                    // Reset even when filling the adapter threw.
                    mUpdating = false;
                });
            }
        }.start();
    }

    /** Adds the "show system apps" switch to the list's menu. */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, R.id.menu_show_system_apps, Menu.NONE, R.string.show_system_apps)
                .setCheckable(true).setChecked(sShowSystemApps);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_show_system_apps) {
            return super.onOptionsItemSelected(item);
        }
        // The static field is the source of truth; the check mark mirrors it and the list is
        // reloaded.
        sShowSystemApps = !sShowSystemApps;
        item.setChecked(sShowSystemApps);
        updateData();
        return true;
    }

    public void onLaunch(ApplicationInfo applicationInfo) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            Intent intent = PackageUtils.getLaunchIntent(activity, applicationInfo.packageName);
            // A missing launch intent gets the same error toast as a thrown failure.
            if (intent == null) {
                ThemeHelper.showToast(activity, R.string.a_problem_has_occurred, true);
                return;
            }
            startActivity(intent);
        } catch (Exception e) {
            Logger.error(TAG, e);
            ThemeHelper.showToast(activity, R.string.a_problem_has_occurred, true);
        }
    }

    /**
     * Asks the system to uninstall the app.
     */
    public void onUninstall(ApplicationInfo applicationInfo) {
        startPackageIntent(Intent.ACTION_DELETE, applicationInfo);
    }

    /**
     * Opens the system's details screen of the app.
     */
    public void onShowAppInfo(ApplicationInfo applicationInfo) {
        startPackageIntent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, applicationInfo);
    }

    private void startPackageIntent(String action, ApplicationInfo applicationInfo) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            // "package:<name>" is the URI form that both ACTION_DELETE and the app details
            // settings screen take.
            startActivity(new Intent(action, Uri.parse("package:" + applicationInfo.packageName)));
        } catch (Exception e) {
            Logger.error(TAG, e);
            ThemeHelper.showToast(activity, R.string.a_problem_has_occurred, true);
        }
    }

    public void onReportAppIssue(ApplicationInfo applicationInfo) {
        try {
            // getActivity() can be null here; whatever is thrown ends in the failure toast.
            FragmentActivity activity = getActivity();
            AppIssues.getInstance(activity).onReportIssue(activity, applicationInfo);
        } catch (Exception e) {
            ToastUtils.showToast(R.string.toast_report_app_issue_failed);
            Logger.error(TAG, e);
        }
    }
}
