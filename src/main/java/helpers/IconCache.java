/*
 * Keeps one process-wide cache of app icons. get creates the single instance on the application
 * context. load returns a cached icon, or asks the package manager for it, scales it with
 * PackageUtils and stores the result under its package and size.
 */
package helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import app.base.core.util.Logger;

/**
 * Icons of installed apps, scaled and kept in memory by package and size.
 */
public class IconCache {
    private static final String TAG = IconCache.class.getSimpleName();
    private static final int MAX_ENTRIES = 300;

    private static IconCache sInstance;

    private final Context context;
    /**
     * sizeOf is not overridden, so LruCache counts entries: at most 300 icons are kept before the
     * least recently used one is dropped.
     */
    private final LruCache<String, Drawable> cache = new LruCache<>(MAX_ENTRIES);

    private IconCache(Context context) {
        this.context = context;
    }

    public static synchronized IconCache get(Context context) {
        if (sInstance == null) {
            // The application context is held, so the static instance does not keep an activity
            // alive.
            sInstance = new IconCache(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The app's icon at sizePx, or null when the package is not installed.
     */
    public Drawable load(String packageName, int sizePx) {
        if (packageName == null) {
            return null;
        }
        String key = packageName + ":" + sizePx;
        Drawable icon = cache.get(key);
        if (icon != null) {
            return icon;
        }
        try {
            icon = PackageUtils.scaleIcon(context, context.getPackageManager().getApplicationIcon(packageName), sizePx);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } catch (Exception e) {
            Logger.error(TAG, e);
            return null;
        }
        if (icon != null) {
            cache.put(key, icon);
        }
        return icon;
    }
}
