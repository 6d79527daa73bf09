/*
 * Reinstalls an existing package from its own APK file and closes the screen afterwards. When
 * StartupFlags.blocked is set, it only shows a toast and finishes. Otherwise it finds the APK of
 * the package named in the "package_name" extra and runs an ApkInstallTask on that single file,
 * whose completion callback finishes the activity. A focus poll started at the same time also
 * finishes the activity once the window has kept focus across two checks, so either path can close
 * it.
 */
package com.ralralor.appclones.activity;

import app.shared.core.activity.BaseActivity;
import base.cloner.app.install.ApkInstallTask;
import app.base.core.util.Logger;
import app.base.core.util.StartupFlags;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.ralralor.appclones.R;

import helpers.ToastUtils;
import helpers.PackageUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class UpdateActivity extends BaseActivity {
    public static final String TAG = UpdateActivity.class.getSimpleName();

    public final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            if (!StartupFlags.blocked) {
                Intent intent = getIntent();
                String packageName = intent.getStringExtra("package_name");
                // The original package name is read only for the log line.
                String originalPackageName = intent.getStringExtra("original_package_name");

                Logger.debug(TAG, "onCreate; packageName: " + packageName + ", originalPackageName: " + originalPackageName);

                try {
                    // If finding the APK or starting the task throws, a failure toast is shown,
                    // but the focus poll below still starts and can close the screen.
                    File apkFile = PackageUtils.getApkFile(this, packageName);
                    final List<File> apkFiles = Collections.singletonList(apkFile);
                    final ApkInstallTask installTask = new ApkInstallTask(UpdateActivity.this, apkFiles, () -> {
                        Logger.debug(TAG, "run; finishing UpdateActivity");
                        UpdateActivity.this.finish();
                    });
                    installTask.start();
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    ToastUtils.showToast(R.string.update_failed);
                }

                // The first focus check runs after 500 ms, and later checks follow every 250 ms.
                handler.postDelayed(focusPollRunnable, 500);
            } else {
                ToastUtils.showToast(R.string.update_blocked);
                finish();
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
            ToastUtils.showErrorToast(R.string.update_failed, e);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending poll stops the runnable from rescheduling itself after the activity
        // is destroyed.
        handler.removeCallbacks(focusPollRunnable);
    }

    // finishes once the window has had focus on two consecutive checks
    public final Runnable focusPollRunnable = new Runnable() {
        public boolean hadWindowFocus = false;

        @Override
        public void run() {
            boolean hasWindowFocus = hasWindowFocus();
            // Example: without focus at 500 ms, it is rescheduled; with focus at 750 ms but none
            // before, it is rescheduled; with focus again at 1000 ms, both flags are true and it
            // finishes.
            if (hasWindowFocus && hadWindowFocus) {
                UpdateActivity.this.finish();
            } else {
                handler.postDelayed(this, 250);
            }
            hadWindowFocus = hasWindowFocus;
        }
    };
}
