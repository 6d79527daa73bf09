/*
 * Builds and posts the "update available" notification for one clone. The constructor keeps the
 * application context and the clone's package name. notifyUpdate makes sure the channel exists,
 * then wraps an UpdateActivity intent in a PendingIntent; the intent carries the clone package and
 * the originalPackageName that is passed in. It posts the notification under NOTIFICATION_TAG with
 * the clone package's hash code as id, so a later call for the same clone replaces the earlier
 * notification instead of adding one.
 */
package app.base.common.update;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.ralralor.appclones.R;
import com.ralralor.appclones.activity.UpdateActivity;

/**
 * The "update available" notification of one clone. Tapping it opens UpdateActivity, which
 * rebuilds the clone from its updated original and installs it.
 */
public class UpdateNotifier {
    public static final String CHANNEL_ID = "clone_updates";
    public static final String NOTIFICATION_TAG = "update";

    private final Context context;
    private final String packageName;

    public UpdateNotifier(Context context, String clonePackageName) {
        // The application context is kept, so the notifier does not hold on to the activity or
        // service that created it.
        this.context = context.getApplicationContext();
        this.packageName = clonePackageName;
    }

    /**
     * @param label the clone's label; the package name is shown when it is empty
     */
    public void notifyUpdate(String originalPackageName, String label) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification service, nothing is posted and the call returns quietly.
        if (notificationManager == null) {
            return;
        }
        // Channels exist only from Android O. Creating one with an id that already exists only
        // updates its name, so this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.update_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, UpdateActivity.class);
        intent.putExtra("package_name", packageName);
        intent.putExtra("original_package_name", originalPackageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT lets a repeat call replace the extras of the existing PendingIntent,
        // such as a new originalPackageName. FLAG_IMMUTABLE, available from Android M, stops the
        // receiver from changing the intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The request code is the clone package's hash code, so each clone gets its own
        // PendingIntent rather than one shared entry whose extras every clone would overwrite.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, packageName.hashCode(), intent, flags);
        String name = TextUtils.isEmpty(label) ? packageName : label;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.update_notification_title, name))
                .setContentText(context.getString(R.string.tap_to_install_the_new_version))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // The tag keeps this notification apart from InstallCallback's untagged one for the same
        // package, which uses the same hash code as its id.
        notificationManager.notify(NOTIFICATION_TAG, packageName.hashCode(), builder.build());
    }
}
