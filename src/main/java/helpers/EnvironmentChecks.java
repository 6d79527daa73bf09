package helpers;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import app.base.core.util.Logger;
import helper.AppGlobals;

/**
 * Device identity shown in the settings' about section.
 */
public final class EnvironmentChecks {
    private static final String TAG = EnvironmentChecks.class.getSimpleName();

    /** The ANDROID_ID that many emulators and some early devices share. */
    private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

    private EnvironmentChecks() {
    }

    /**
     * The device's Settings.Secure.ANDROID_ID, or null when unavailable.
     */
    public static String getDeviceId() {
        // Any exception while reading the id is logged and turned into null.
        try {
            Context context = AppGlobals.get();
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Logger.error(TAG, e);
            return null;
        }
    }

    /**
     * True when the device id is missing or shared, or the build is an emulator build, so the id
     * does not identify one device.
     */
    public static boolean isDeviceIdEmulator() {
        String deviceId = getDeviceId();
        // Compared without case. A missing or empty id counts as not identifying the device.
        if (deviceId == null || deviceId.isEmpty() || SHARED_ANDROID_ID.equalsIgnoreCase(deviceId)) {
            return true;
        }
        // String.valueOf turns a null field into "null", so the checks below cannot throw.
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String model = String.valueOf(Build.MODEL);
        // These matches are case-sensitive, as written.
        return fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
                || fingerprint.contains("emulator") || model.contains("Emulator")
                || model.contains("Android SDK built for") || model.startsWith("sdk_gphone");
    }
}
