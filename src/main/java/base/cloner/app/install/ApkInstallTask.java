package base.cloner.app.install;

import app.base.core.util.Logger;
import app.common.core.asset.ApkAssetProvider;
import app.common.core.install.ApkInstaller;
import app.core.main.ApkPaths;
import app.core.main.CloneTask;
import app.core.main.util.CloningProgressHandler;
import base.cloner.app.AppInfoHolder;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.ralralor.appclones.CloneSettings;
import com.ralralor.appclones.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FileUtils;

/**
 * Installs a list of items on a worker thread, one after another:
 * <ul>
 * <li>an installed clone (its ApplicationInfo, its list item, or its own installed APK file) is
 * rebuilt from its original app with the settings embedded in it, passed through
 * {@link #prepareCloneSettings}, and the new clone APK is installed (an update in place);</li>
 * <li>any other APK file (a File, or a Cloned APKs list item) is installed as it is; with
 * installAll, every APK file of its folder.</li>
 * </ul>
 * Headers and null entries are skipped. At the end all APKs go to the installer together, and
 * onDone runs on the main thread.
 */
public class ApkInstallTask {
    public static final String TAG = ApkInstallTask.class.getSimpleName();

    protected final Activity activity;
    private final List<Object> items;
    private final boolean installAll;
    @Nullable
    private final Runnable onDone;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * @param installAll an APK file brings every APK of its folder along, and the installs are
     *                   reported through notifications rather than to the running app
     */
    public ApkInstallTask(Activity activity, Collection<?> items, boolean installAll) {
        this(activity, items, installAll, null);
    }

    public ApkInstallTask(Activity activity, List<?> items, @Nullable Runnable onDone) {
        this(activity, items, false, onDone);
    }

    private ApkInstallTask(Activity activity, Collection<?> items, boolean installAll, @Nullable Runnable onDone) {
        this.activity = activity;
        // The items are copied, so later changes to the caller's collection do not reach the
        // worker thread.
        this.items = new ArrayList<>(items);
        this.installAll = installAll;
        this.onDone = onDone;
    }

    /**
     * Hook for the settings a clone is rebuilt with; gets the settings read from the installed
     * clone and returns the ones to use.
     */
    public CloneSettings prepareCloneSettings(CloneSettings cloneSettings) {
        return cloneSettings;
    }

    public void start() {
        // recloneAndWait blocks on a latch, so the work must stay off the main thread; each call
        // starts a new thread and runs all items again.
        new Thread(this::run, "ApkInstallTask").start();
    }

    private void run() {
        // A set drops an APK file met twice, as when installAll lists the same folder for two
        // items, and keeps the order the files were met in.
        Set<File> apkFiles = new LinkedHashSet<>();
        for (Object item : items) {
            try {
                handleItem(item, apkFiles);
            } catch (Exception e) {
                Logger.error(TAG, e);
                handler.post(() -> Toast.makeText(activity,
                        activity.getString(R.string.install_task_failed, String.valueOf(e.getMessage())),
                        Toast.LENGTH_LONG).show());
            }
        }
        // With nothing to install, onDone still runs on the main thread, so callers always get it.
        if (apkFiles.isEmpty()) {
            if (onDone != null) {
                handler.post(onDone);
            }
        } else {
            // Without installAll the installs are reported to the running app; with it, through
            // notifications.
            ApkInstaller.install(activity, new ArrayList<>(apkFiles), !installAll, onDone);
        }
    }

    private void handleItem(Object item, Set<File> apkFiles) throws Exception {
        if (item instanceof AppInfoHolder) {
            if (item instanceof AppInfoHolder.HeaderItem) {
                return;
            }
            // A null ApplicationInfo matches neither branch below and the item is skipped.
            item = ((AppInfoHolder) item).getApplicationInfo(activity);
        }
        String packageName;
        String apkPath;
        if (item instanceof ApplicationInfo) {
            packageName = ((ApplicationInfo) item).packageName;
            apkPath = ((ApplicationInfo) item).publicSourceDir;
        } else if (item instanceof File) {
            apkPath = ((File) item).getPath();
            // An unparseable file gives no package name, so it is never taken for a clone and is
            // installed as a plain file.
            PackageInfo packageInfo = activity.getPackageManager().getPackageArchiveInfo(apkPath, 0);
            packageName = packageInfo != null ? packageInfo.packageName : null;
        } else {
            return;
        }

        ApplicationInfo installedClone = getInstalledClone(packageName, apkPath);
        if (installedClone != null) {
            // A File item that is a clone's own installed APK is rebuilt too, not reinstalled as
            // it is.
            apkFiles.addAll(recloneAndWait(installedClone));
        } else if (apkPath != null) {
            File apkFile = new File(apkPath);
            if (!apkFile.isFile()) {
                throw new IOException(activity.getString(R.string.no_apk_file));
            }
            // A bare relative name has no parent; then only the file itself is added.
            if (installAll && apkFile.getParentFile() != null) {
                // Only ".apk" files directly in the folder, not in subfolders; the picked file is
                // among them.
                apkFiles.addAll(FileUtils.listFiles(apkFile.getParentFile(), new String[]{"apk"}, false));
            } else {
                apkFiles.add(apkFile);
            }
        }
    }

    /**
     * The installed clone whose own APK is at apkPath, or null when the package is no installed
     * clone or the path names another APK file (a cloned APK of it, for example).
     */
    @Nullable
    private ApplicationInfo getInstalledClone(@Nullable String packageName, @Nullable String apkPath) {
        if (packageName == null) {
            return null;
        }
        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // A package without the original-package meta-data is no clone.
            if (ApkPaths.getOriginalPackageName(info.metaData, packageName) == null) {
                return null;
            }
            // A null path accepts the installed clone; a file elsewhere with the clone's package
            // name is installed as it is.
            if (apkPath == null || apkPath.equals(info.publicSourceDir) || apkPath.equals(info.sourceDir)) {
                return info;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return null;
    }

    private List<File> recloneAndWait(ApplicationInfo clone) throws Exception {
        String originalPackageName = ApkPaths.getOriginalPackageName(clone.metaData, clone.packageName);
        ApplicationInfo original;
        try {
            original = activity.getPackageManager().getApplicationInfo(originalPackageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(activity.getString(R.string.install_task_original_not_installed, originalPackageName));
        }
        File cloneApk = new File(clone.publicSourceDir != null ? clone.publicSourceDir : clone.sourceDir);
        CloneSettings cloneSettings = ApkPaths.readCloneSettings(activity, cloneApk);
        if (cloneSettings == null) {
            throw new IOException(activity.getString(R.string.install_task_no_settings, clone.packageName));
        }
        // The hook runs on the worker thread.
        cloneSettings = prepareCloneSettings(cloneSettings);

        // Exactly one callback must count down, or this thread waits for good.
        final CountDownLatch latch = new CountDownLatch(1);
        final List<File> result = new ArrayList<>();
        // A one-element array, so the callback can set the failure from the anonymous class.
        final Exception[] failure = new Exception[1];
        CloneTask.Callback callback = new CloneTask.Callback() {
            @Override
            public void onCloned(List<File> apkFiles) {
                result.addAll(apkFiles);
                latch.countDown();
            }

            @Override
            public void onFailed(Exception e) {
                failure[0] = e;
                latch.countDown();
            }
        };
        // Assets are read from the installed clone's APK file.
        new CloneTask(activity, new CloningProgressHandler(activity), original, callback, Boolean.FALSE,
                cloneSettings, new ApkAssetProvider(cloneApk.getPath())).start();
        latch.await();
        // A failed rebuild adds no APKs and is not rethrown, so run shows no second toast for it.
        if (failure[0] != null) {
            // The progress handler has already shown the error.
            Logger.error(TAG, failure[0]);
        }
        return result;
    }
}
