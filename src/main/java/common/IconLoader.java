package common;

import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.graphics.drawable.Drawable;

import app.base.core.util.Logger;
import helpers.PackageUtils;

/**
 * Loads the icons of package items (installed apps, or APK files whose info points at the file).
 */
public class IconLoader {
    private static final String TAG = IconLoader.class.getSimpleName();

    private static IconLoader sInstance;

    private final Context context;

    private IconLoader(Context context) {
        this.context = context;
    }

    /**
     * Only the first caller's context is used. Later calls ignore their argument.
     */
    public static synchronized IconLoader getInstance(Context context) {
        if (sInstance == null) {
            // Keeps the application context only, so the singleton does not hold an activity
            // alive.
            sInstance = new IconLoader(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The item's icon scaled to sizePx; null for a null item or when it cannot be loaded.
     */
    public Drawable loadIcon(PackageItemInfo info, int sizePx) {
        if (info == null) {
            return null;
        }
        try {
            return PackageUtils.scaleIcon(context, info.loadIcon(context.getPackageManager()), sizePx);
        } catch (Exception e) {
            Logger.error(TAG, e);
            return null;
        }
    }
}
