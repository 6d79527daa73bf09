/*
 * Every public method ends in show, which picks the text and duration and then shows the toast at
 * once on the main thread, or posts it there through one shared main-looper Handler. The error
 * variants first pass the exception to Logger.error and then add its message to the text.
 */
package helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.base.core.util.Logger;
import helper.AppGlobals;

/**
 * Toasts that need no Context: the Application from AppGlobals is used, and the toast is posted
 * to the main thread, so these may be called from any thread.
 */
public final class ToastUtils {
    private static final String TAG = ToastUtils.class.getSimpleName();

    /**
     * Bound to the main looper, so posted toasts run on the UI thread whatever thread first loads
     * the class.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private ToastUtils() {
    }

    public static void showToast(int resId) {
        show(resId, null, Toast.LENGTH_SHORT);
    }

    public static void showMessage(int resId) {
        show(resId, null, Toast.LENGTH_LONG);
    }

    public static void showErrorToast(int resId, Exception e) {
        Logger.error(TAG, e);
        show(resId, e, Toast.LENGTH_LONG);
    }

    public static void showErrorToast(String message, Throwable e) {
        Logger.error(TAG, e);
        show(0, withError(message, e), Toast.LENGTH_LONG);
    }

    /**
     * For failures that are reported to the user instead of crashing.
     */
    public static void reportError(String message, Exception e) {
        Logger.error(TAG, e);
        show(0, withError(message, e), Toast.LENGTH_LONG);
    }

    /**
     * With message "Save failed" and an exception whose message is "disk full", this gives "Save
     * failed: disk full". A null exception leaves the message unchanged.
     */
    private static String withError(String message, Throwable e) {
        return e != null ? message + ": " + e.getMessage() : message;
    }

    /**
     * resId 0 means extra already holds the final text. Otherwise a Throwable extra adds ": " and
     * its message to the resource text. Without a context the toast is silently dropped.
     */
    private static void show(final int resId, final Object extra, final int duration) {
        final Context context = AppGlobals.get();
        if (context == null) {
            return;
        }
        Runnable runnable = () -> {
            try {
                CharSequence text;
                if (resId != 0) {
                    text = context.getText(resId);
                    if (extra instanceof Throwable) {
                        text = text + ": " + ((Throwable) extra).getMessage();
                    }
                } else {
                    // String.valueOf turns a null extra into the text "null".
                    text = String.valueOf(extra);
                }
                Toast.makeText(context, text, duration).show();
            } catch (Exception ex) {
                Logger.error(TAG, ex);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sMainHandler.post(runnable);
        }
    }
}
