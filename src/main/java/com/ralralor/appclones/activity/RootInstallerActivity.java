/*
 * Installs the APK files passed in the "apk_files" extra on a separate thread and closes once
 * installation is done. The launching intent's "interactive" flag decides how results are
 * reported. When it is set, each success or failure goes out as a local broadcast carrying the
 * package name and app name. Otherwise the base InstallCallback handles the result. The callback's
 * onFinished is what ends the activity, so the activity stays open for the whole run.
 */
package com.ralralor.appclones.activity;

import app.base.core.install.ApkInstallerThread;
import app.base.core.install.InstallCallback;
import app.shared.core.util.Tracking;
import app.base.core.util.Logger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.List;

public class RootInstallerActivity extends Activity {
    public static final String TAG = RootInstallerActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        //noinspection unchecked
        final List<File> apkFiles = (List<File>) intent.getSerializableExtra("apk_files");
        // With no files there is nothing to install, and the activity closes.
        if (apkFiles == null || apkFiles.isEmpty()) {
            finish();
            return;
        }

        // Defaults to false, so an intent without the flag gets the base callback handling.
        final boolean interactive = intent.getBooleanExtra("interactive", false);
        Logger.debug(TAG, "onCreate; apkFiles: " + apkFiles + ", interactive: " + interactive);

        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        InstallCallback installCallback = new InstallCallback(this) {
            @Override
            public void onAppInstalled(String packageName, String name, int userId, int versionCode) {
                // Recorded for every successful install, in both interactive and non-interactive
                // mode.
                Tracking.onPackageInstalled(packageName);

                // Interactive results go only to local receivers in this process; the base
                // handling is skipped entirely in that case.
                if (interactive) {
                    Intent intent = new Intent("com.ralralor.appclones.action.APP_INSTALLED_INTERACTIVE");
                    intent.putExtra("package_name", packageName);
                    intent.putExtra("name", name);
                    localBroadcastManager.sendBroadcast(intent);
                } else {
                    super.onAppInstalled(packageName, name, userId, versionCode);
                }
            }

            @Override
            public void onAppInstallFailed(String packageName, String name, Exception e) {
                if (interactive) {
                    // The failure broadcast carries the same two extras as the success one; the
                    // exception is not passed on.
                    Intent intent = new Intent("com.ralralor.appclones.action.APP_NOT_INSTALLED_INTERACTIVE");
                    intent.putExtra("package_name", packageName);
                    intent.putExtra("name", name);
                    localBroadcastManager.sendBroadcast(intent);
                } else {
                    super.onAppInstallFailed(packageName, name, e);
                }
            }

            @Override
            public void onFinished() {
                super.onFinished();
                // Finishes only after the base class has done its own completion work.
                RootInstallerActivity.this.finish();
            }
        };
        Logger.debug(TAG, "install; apkFiles: " + apkFiles);
        // The callback was built first because the thread reports to it; onCreate returns at once
        // while installation continues.
        new ApkInstallerThread(installCallback, apkFiles).start();
    }
}
