package shared.clones.core.util;

import app.base.core.util.Logger;
import common.OrientationLock;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.ralralor.appclones.R;
import com.ralralor.appclones.activity.MainActivity;

/**
 * One copy or download of an APK into the original APKs folder, run by ApkCopyThread. The
 * subclass hears the result: onApkCopied and onDone on the main thread, onError on the copy
 * thread. The progress is kept in {@link #progress} / {@link #downloading} for the progress
 * dialog.
 */
public abstract class ApkCopyTask {
    public static final String TAG = ApkCopyTask.class.getSimpleName();

    /**
     * Bound to the main looper, so work posted from the copy thread runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final MainActivity mainActivity;
    public final Context context;
    public ApkCopyProgressDialog progressDialog;
    public Dialog dialog;

    /** The last progress reported, 0..100. */
    public volatile int progress;
    /** Whether the progress is a download's (else a copy's). */
    public volatile boolean downloading;

    public ApkCopyTask(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        this.context = mainActivity;
    }

    public abstract void onError(ApkCopier.ErrorCode errorCode, String message);

    public abstract void onDone();

    public void onApkCopied(String packageName) {
        Logger.debug(TAG, "onApkCopied; packageName: " + packageName);
    }

    /**
     * Shows the error: what went wrong, then the details.
     */
    public void showError(ApkCopier.ErrorCode errorCode, String message) {
        // Nothing is shown over a finishing activity; the error is dropped.
        if (mainActivity.isFinishing()) {
            return;
        }
        String text = context.getString(getErrorMessage(errorCode));
        if (message != null && !message.isEmpty()) {
            // A blank line separates the general message from the details.
            text += "\n\n" + message;
        }
        new AlertDialog.Builder(mainActivity)
                .setTitle(R.string.app_could_not_clone_app)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static int getErrorMessage(ApkCopier.ErrorCode errorCode) {
        switch (errorCode) {
            case INVALID_URI:
                return R.string.apk_copy_error_invalid_uri;
            case DOWNLOAD_FAILED:
                return R.string.apk_copy_error_download_failed;
            case NOT_AN_APK:
                return R.string.apk_copy_error_not_an_apk;
            // COPY_FAILED and any other code share this message.
            default:
                return R.string.apk_copy_error_copy_failed;
        }
    }

    public void onCopyProgress(int percent) {
        updateProgress(percent, false);
    }

    public void onDownloadProgress(int percent) {
        updateProgress(percent, true);
    }

    private void updateProgress(final int percent, final boolean download) {
        // Stored before posting, so a dialog shown later starts from this value.
        progress = percent;
        downloading = download;
        // The dialog is looked up when the post runs, so a dialog shown in the meantime still gets
        // the update.
        handler.post(() -> {
            if (dialog instanceof android.app.ProgressDialog) {
                android.app.ProgressDialog progressDialog = (android.app.ProgressDialog) dialog;
                progressDialog.setMessage(context.getString(download ? R.string.apk_copy_progress_downloading
                        : R.string.apk_copy_progress_copying));
                progressDialog.setProgress(percent);
            }
        });
    }

    /**
     * Releases the activity lock taken while the progress dialog was shown.
     */
    public static void onDialogDismissed(OrientationLock lock, DialogInterface dialogInterface) {
        // The lock may be null; nothing is released then.
        if (lock != null) {
            lock.unlock();
        }
    }
}
