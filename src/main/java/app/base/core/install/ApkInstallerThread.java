/*
 * Runs root installs off the main thread. The constructor copies the file list, so later changes
 * to the caller's list do not affect the run. For each APK, run() reads its package info and
 * derives a package name, a display name and a version code. It then runs pm install through
 * RootShell and posts the outcome to the InstallCallback through a main-thread Handler. A failure
 * for one file is reported and the loop moves on to the next. onFinished is posted once, after
 * every per-file result, because the same Handler delivers the posts in order.
 */
package app.base.core.install;

import app.base.core.util.Logger;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Installs APK files one after another with "pm install -r" in a root shell (RootShell), and
 * reports each result and the end to the callback, on the main thread.
 */
public class ApkInstallerThread extends Thread {
    public static final String TAG = ApkInstallerThread.class.getSimpleName();

    /** Android's uid range per user: uid / PER_USER_RANGE is the user id. */
    private static final int PER_USER_RANGE = 100000;

    private final InstallCallback callback;
    private final List<File> apkFiles;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ApkInstallerThread(InstallCallback callback, List<File> apkFiles) {
        super("ApkInstallerThread");
        this.callback = callback;
        this.apkFiles = new ArrayList<>(apkFiles);
    }

    @Override
    public void run() {
        PackageManager packageManager = callback.context.getPackageManager();
        // The user id of this process is used only in the report. For example, a uid of 1010123
        // gives 1010123 / 100000 = 10.
        int userId = android.os.Process.myUid() / PER_USER_RANGE;
        for (File apkFile : apkFiles) {
            String path = apkFile.getAbsolutePath();
            // This reads the manifest of a file that is not installed yet, and GET_META_DATA lets
            // getName find the name meta-data. It returns null when the file cannot be parsed;
            // then the file name is used as the package name and the version code is 0.
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path, PackageManager.GET_META_DATA);
            final String packageName = packageInfo != null ? packageInfo.packageName : apkFile.getName();
            final String name = getName(packageManager, packageInfo, path, packageName);
            final int versionCode = packageInfo != null ? packageInfo.versionCode : 0;
            try {
                // A missing root shell becomes an IOException, so it reaches the same failure
                // report as a failed install.
                if (!RootShell.isAvailable()) {
                    throw new IOException("Root access is not available");
                }
                // The -r option lets pm replace an app already installed under the same package
                // and keep its data.
                String output = RootShell.exec("pm install -r \"" + path + "\"");
                Logger.debug(TAG, "run; " + path + ": " + output);
                // pm prints Success when the install worked. Any other output is trimmed and
                // becomes the failure message.
                if (output == null || !output.contains("Success")) {
                    throw new IOException(output != null ? output.trim() : "No answer from pm install");
                }
                handler.post(() -> callback.onAppInstalled(packageName, name, userId, versionCode));
            } catch (final Exception e) {
                handler.post(() -> callback.onAppInstallFailed(packageName, name, e));
            }
        }
        handler.post(callback::onFinished);
    }

    /**
     * The clone name from the meta-data, else the APK's label, else the package name.
     */
    private static String getName(PackageManager packageManager, PackageInfo packageInfo, String path,
                                  String packageName) {
        if (packageInfo == null || packageInfo.applicationInfo == null) {
            return packageName;
        }
        ApplicationInfo info = packageInfo.applicationInfo;
        if (info.metaData != null) {
            String name = info.metaData.getString("com.ralralor.appclones.name");
            if (name != null && !name.isEmpty()) {
                return name;
            }
        }
        try {
            // loadLabel reads resources from sourceDir, which an archive that is not installed
            // does not have set, so both paths are pointed at the APK file first.
            info.sourceDir = path;
            info.publicSourceDir = path;
            CharSequence label = info.loadLabel(packageManager);
            if (label != null && label.length() > 0) {
                return label.toString();
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return packageName;
    }
}
