/*
 * Default receiver for ApkInstallerThread's results, which arrive on the main thread. Both result
 * methods become a notification on one channel, posted by notify with the package's hash code as
 * id, so a newer result for the same package replaces the older one. onFinished only logs. The
 * context is reduced to the application context, which the thread also uses to get its
 * PackageManager.
 */
package app.base.core.install;

import app.base.core.util.Logger;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.ralralor.appclones.R;

/**
 * Results of a root install, one call per APK file and a final onFinished. The default handling
 * posts a notification per result: installed (tapping it opens the app) or failed (with the
 * reason). Subclasses may report differently and call super for the default.
 */
public class InstallCallback {
    public static final String TAG = InstallCallback.class.getSimpleName();
    public static final String CHANNEL_ID = "installs";

    public final Context context;

    public InstallCallback(Context context) {
        this.context = context.getApplicationContext();
    }

    public void onAppInstalled(String packageName, String name, int userId, int versionCode) {
        Logger.debug(TAG, "onAppInstalled; packageName: " + packageName + ", userId: " + userId
                + ", versionCode: " + versionCode);
        // This is null when the package has no launcher activity, and the notification is then
        // posted with no tap action.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        notify(packageName, context.getString(R.string.install_notification_installed, name),
                context.getString(R.string.install_notification_tap_to_open), launchIntent);
    }

    public void onAppInstallFailed(String packageName, String name, Exception e) {
        Logger.error(TAG, e);
        notify(packageName, context.getString(R.string.install_notification_failed, name),
                String.valueOf(e.getMessage()), null);
    }

    public void onFinished() {
        Logger.debug(TAG, "onFinished");
    }

    private void notify(String packageName, String title, String text, @Nullable Intent intent) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // Channels exist only from Android O. Recreating an existing channel only updates its
        // name, so this can run for each result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.install_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_IMMUTABLE, available from Android M, stops the receiver from filling in or
            // changing the launch intent.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            builder.setContentIntent(PendingIntent.getActivity(context, packageName.hashCode(), intent, flags));
        }
        // The notification is posted without a tag, so it stays apart from UpdateNotifier's tagged
        // notification that uses the same hash code as its id.
        notificationManager.notify(packageName.hashCode(), builder.build());
    }
}
