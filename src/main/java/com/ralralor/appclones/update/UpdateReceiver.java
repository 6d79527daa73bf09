/*
 * Handles a package broadcast by forwarding its action and package name to in-process listeners
 * through a local broadcast, then rescanning installed apps for clones. A clone is any app whose
 * meta-data holds the original-package key. When the "update_notifications" preference is on and
 * the clone does not opt out, its version code is compared with its original's. A mismatch posts
 * an update notification, narrowed by the broadcast's UID when one was sent.
 */
package com.ralralor.appclones.update;

import app.core.main.ApkPaths;
import app.base.common.update.UpdateNotifier;
import app.base.core.util.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import helpers.PackageUtils;

import java.util.List;

public class UpdateReceiver extends BroadcastReceiver {
    public static final String TAG = UpdateReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // 0 is the fallback when the intent has no EXTRA_UID, and the scan below treats 0 as
            // "check every clone".
            int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);
            Logger.debug(TAG, "onReceive; intent: " + intent + ", userId: " + uid);
            // tells the Cloned APKs tab (delete after install) which package was installed
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("util.ACTION_INSTALLED_APPLICATIONS_CACHE_CHANGED").putExtra("action", intent.getAction())
                            .putExtra("package_name", intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null));

            // The scan runs for every broadcast received, whatever its action.
            handleUpdateNotifications(context, uid);

        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    public final void handleUpdateNotifications(Context context, int uid) {
        try {
            // GET_META_DATA fills each ApplicationInfo.metaData; without it every app would fail
            // the clone check below and be skipped.
            List<ApplicationInfo> applications = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Defaults to true, so notifications stay on until the user turns the preference off.
            boolean globalEnableUpdateNotifications = prefs.getBoolean("update_notifications", true);

            for (ApplicationInfo application : applications) {
                // Each app has its own try, so a failure is logged and the scan goes on with the
                // remaining apps.
                try {
                    if (application.metaData == null
                            || !application.metaData.containsKey("com.ralralor.appclones.originalPackageName")) {
                        continue;
                    }

                    String packageName = application.packageName;
                    String originalPackageName = ApkPaths.getOriginalPackageName(application.metaData, packageName);

                    // An empty original name or an ignoreUpdates flag set to true skips the clone;
                    // getBoolean gives false when the flag is absent.
                    boolean ignoreUpdates = TextUtils.isEmpty(originalPackageName)
                            || application.metaData.getBoolean("com.ralralor.appclones.ignoreUpdates");

                    // Check for updates
                    if (globalEnableUpdateNotifications && !ignoreUpdates) {
                        int versionCode = ApkPaths.getVersionCode(context, packageName);
                        int originalVersionCode = PackageUtils.getVersionCode(context, originalPackageName);
                        Logger.debug(TAG, "handleUpdateNotification; packageName: " + packageName
                                + ", originalPackageName: " + originalPackageName + ", versionCode: " + versionCode
                                + ", originalVersionCode: " + originalVersionCode);

                        // Any difference triggers a notice, not only a newer original; for
                        // example, clone 12 against original 11 still notifies.
                        if (versionCode != originalVersionCode) {
                            ApplicationInfo originalApplication = PackageUtils.getApplicationInfo(context, originalPackageName);
                            // A null result for the original leaves nothing to compare against, so
                            // this clone gets no notification.
                            if (originalApplication == null) {
                                continue;
                            }

                            // A uid of 0 means no UID came with the broadcast, so every clone
                            // is checked; otherwise only clones whose original app has that UID
                            // get a notification.
                            if (uid != 0 && uid != originalApplication.uid) {
                                continue;
                            }

                            // Update notices are raised only against originals that are not
                            // themselves clones.
                            if (originalApplication.metaData != null && originalApplication.metaData.containsKey("com.ralralor.appclones.originalPackageName")) {
                                Logger.debug(TAG, "handleUpdateNotification; original app is a clone");
                                continue;
                            }

                            String label = PackageUtils.getAppLabel(context, packageName);

                            // The notifier is keyed by the clone's package and is given the
                            // original's package name and the clone's label.
                            UpdateNotifier notifier = new UpdateNotifier(context, packageName);
                            notifier.notifyUpdate(originalPackageName, label);
                        }
                    }

                } catch (Exception ex) {
                    Logger.error(TAG, ex);
                }
            }

        } catch (Throwable ex) {
            // Catches Throwable, so even errors from listing packages or reading preferences are
            // only logged and never escape the receiver.
            Logger.error(TAG, ex);
        }
    }
}
