package helpers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import app.base.core.util.Logger;

/**
 * The accessibility service that installs clones automatically.
 */
public final class ServiceHelper {
    private static final String TAG = ServiceHelper.class.getSimpleName();

    private ServiceHelper() {
    }

    /**
     * Opens the system's accessibility settings, where the service is switched on or off.
     */
    public static void openServiceSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    /**
     * True when the given accessibility service is among the enabled ones.
     */
    public static boolean isServiceEnabled(Context context, String packageName, Class<?> serviceClass) {
        try {
            // The setting is a colon-separated list of flattened component names, for example
            // "pkg/.Svc:other/other.Svc".
            String enabled = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (TextUtils.isEmpty(enabled)) {
                return false;
            }
            ComponentName component = new ComponentName(packageName, serviceClass.getName());
            for (String entry : enabled.split(":")) {
                // Comparing ComponentName objects matches both the short ".Class" form and the
                // full form. A malformed entry gives null and never matches.
                ComponentName enabledComponent = ComponentName.unflattenFromString(entry.trim());
                if (component.equals(enabledComponent)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // A failure to read the setting counts as disabled.
            Logger.error(TAG, e);
        }
        return false;
    }
}
