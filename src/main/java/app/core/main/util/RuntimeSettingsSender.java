package app.core.main.util;

import app.base.core.util.Logger;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ralralor.appclones.CloneSettings;

/**
 * Sends settings to an installed clone while it is installed: an explicit broadcast to the
 * clone's package carrying the settings JSON (CloneSettings.newGson()), which the clone's runtime
 * applies. The caller checks first that the clone declares runtime support in its meta-data.
 */
public class RuntimeSettingsSender {
    public static final String TAG = RuntimeSettingsSender.class.getSimpleName();

    public static final String ACTION_UPDATE_SETTINGS = "com.ralralor.appclones.action.UPDATE_SETTINGS";
    public static final String EXTRA_SETTINGS = "settings";
    public static final String EXTRA_RESTART = "restart";

    public final Activity activity;
    public final ApplicationInfo applicationInfo;

    public RuntimeSettingsSender(Activity activity, ApplicationInfo cloneAppInfo) {
        this.activity = activity;
        this.applicationInfo = cloneAppInfo;
    }

    /**
     * @param restart whether the clone restarts itself, so settings read only at start apply too
     * @throws PackageManager.NameNotFoundException when the clone is no longer installed
     */
    public void send(CloneSettings cloneSettings, boolean restart) throws PackageManager.NameNotFoundException {
        String packageName = applicationInfo.packageName;
        // The returned info is unused; the call is here only to throw NameNotFoundException before
        // anything is sent, so a removed clone fails loudly instead of the broadcast going
        // nowhere.
        activity.getPackageManager().getPackageInfo(packageName, 0);
        Intent intent = new Intent(ACTION_UPDATE_SETTINGS);
        // Naming the package makes the broadcast explicit, so only the clone's own package
        // receives the settings.
        intent.setPackage(packageName);
        intent.putExtra(EXTRA_SETTINGS, CloneSettings.newGson().toJson(cloneSettings));
        intent.putExtra(EXTRA_RESTART, restart);
        // Without this flag, a clone that was never started or was force-stopped would not receive
        // the broadcast.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        activity.sendBroadcast(intent);
        Logger.debug(TAG, "send; packageName: " + packageName + ", restart: " + restart);
    }
}
