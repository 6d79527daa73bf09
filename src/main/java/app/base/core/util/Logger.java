package app.base.core.util;

import android.util.Log;

/**
 * Thin wrapper around {@link android.util.Log}. It is called inside catch blocks everywhere, so
 * it never throws and accepts null tags and messages. The short names (e, d, w, log, logError)
 * are the same calls under the names some callers use.
 */
public final class Logger {
    private static final String DEFAULT_TAG = "AppClones";

    private Logger() {
    }

    public static void error(String tag, Throwable t) {
        try {
            Log.e(tag(tag), t != null ? String.valueOf(t.getMessage()) : "null", t);
        } catch (Throwable ignored) {
        }
    }

    public static void e(String tag, Throwable t) {
        error(tag, t);
    }

    public static void logError(String tag, Throwable t) {
        error(tag, t);
    }

    public static void errorMessage(String tag, String msg) {
        try {
            Log.e(tag(tag), String.valueOf(msg));
        } catch (Throwable ignored) {
        }
    }

    public static void debug(String tag, String msg) {
        try {
            Log.d(tag(tag), String.valueOf(msg));
        } catch (Throwable ignored) {
        }
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        try {
            Log.i(tag(tag), String.valueOf(msg));
        } catch (Throwable ignored) {
        }
    }

    public static void warn(String tag, String msg) {
        try {
            Log.w(tag(tag), String.valueOf(msg));
        } catch (Throwable ignored) {
        }
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    private static String tag(String tag) {
        return tag != null ? tag : DEFAULT_TAG;
    }
}
