/*
 * Forwards to android.util.Log at error, debug, info and warn levels, first turning a null tag
 * into DEFAULT_TAG and a null message into the text "null".
 */
package app.base.core.util;

import android.util.Log;

/**
 * Thin wrapper around {@link android.util.Log}. It is called inside catch blocks everywhere, so
 * it never throws and accepts null tags and messages.
 */
public final class Logger {
    private static final String DEFAULT_TAG = "AppClones";

    private Logger() {
    }

    public static void error(String tag, Throwable t) {
        try {
            // With no throwable the message is "null"; a throwable whose getMessage() is null also
            // logs "null", but its stack trace is still passed to Log.e.
            Log.e(tag(tag), t != null ? String.valueOf(t.getMessage()) : "null", t);
        } catch (Throwable ignored) {
        }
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

    /**
     * Every public method routes its tag through here.
     */
    private static String tag(String tag) {
        return tag != null ? tag : DEFAULT_TAG;
    }
}
