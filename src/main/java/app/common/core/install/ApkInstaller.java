package app.common.core.install;

import app.base.core.util.Logger;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.ralralor.appclones.activity.RootInstallerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands APK files to an installer: the root installer when "install_using_root" is on, else the
 * system package installer, one install screen per file (content URI from the app's
 * FileProvider).
 */
public final class ApkInstaller {
    public static final String TAG = ApkInstaller.class.getSimpleName();

    public static final String PREF_INSTALL_USING_ROOT = "install_using_root";
    public static final String PREF_DELETE_AFTER_INSTALL = "delete_apk_after_install";

    /** Authority of the FileProvider declared in the manifest: applicationId + this suffix. */
    public static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".fileprovider";

    /**
     * Elapsed-realtime of the last install handed to the system installer; InstallService only
     * clicks through installer screens shortly after it.
     */
    public static volatile long sLastInstallRequest;

    private ApkInstaller() {
    }

    /**
     * May be called from any thread; the installer is started on the main thread, and onDone
     * runs there afterwards.
     *
     * @param interactive whether the root installer reports each result back to the running app
     *                    instead of through notifications
     */
    public static void install(final Activity activity, final List<File> apkFiles, final boolean interactive,
                               @Nullable final Runnable onDone) {
        // Posted even when already on the main thread, so the installer always starts after
        // install() returns and onDone never runs inside the call.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // A null or empty list starts nothing, but onDone still runs from the finally
                // block.
                if (apkFiles == null || apkFiles.isEmpty()) {
                    return;
                }
                if (isRootInstallEnabled(activity)) {
                    Intent intent = new Intent(activity, RootInstallerActivity.class);
                    // Copied into an ArrayList because the extra goes through putExtra(String,
                    // Serializable); ArrayList and File are Serializable, a plain List type is
                    // not.
                    intent.putExtra("apk_files", new ArrayList<>(apkFiles));
                    intent.putExtra("interactive", interactive);
                    activity.startActivity(intent);
                } else {
                    // Each file gets its own installer screen; if one start fails, the rest are
                    // skipped.
                    for (File apkFile : apkFiles) {
                        activity.startActivity(getInstallIntent(activity, apkFile));
                    }
                    // Set only on the system-installer path and only after every screen was
                    // started; a failed start leaves the previous value.
                    sLastInstallRequest = SystemClock.elapsedRealtime();
                }
            } catch (ActivityNotFoundException e) {
                Logger.error(TAG, e);
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Logger.error(TAG, e);
                // getMessage() can be null; String.valueOf turns that into the text "null".
                Toast.makeText(activity, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
            } finally {
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
    }

    /**
     * The system installer's intent for one APK file.
     */
    public static Intent getInstallIntent(Context context, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX, apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, context.getPackageName());
        // Needed because the method takes any Context, and starting an activity from a
        // non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static boolean isRootInstallEnabled(Context context) {
        // Off when the preference was never set, so the system installer is the default.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_INSTALL_USING_ROOT, false);
    }

    /**
     * Whether a cloned APK is deleted once its package is installed (off by default).
     */
    public static boolean isDeleteAfterInstallEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_DELETE_AFTER_INSTALL, false);
    }

    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null; then nothing is cancelled.
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }
}
