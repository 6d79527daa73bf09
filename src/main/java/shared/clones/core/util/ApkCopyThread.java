/*
 * Runs ApkCopier.copy on its own thread and relays each percent to the task's copy or download
 * progress callback. On success it posts one main-thread block that dismisses the dialog and then
 * calls onApkCopied and onDone in that order. On failure it posts only the dismissal and calls
 * onError directly on this thread, so onError can run before the dialog is gone.
 */
package shared.clones.core.util;

import app.base.core.util.Logger;

import android.net.Uri;

/**
 * Runs an ApkCopyTask: copies or downloads the URI (ApkCopier), reporting progress, then closes
 * the task's dialog and reports onApkCopied + onDone (main thread) or onError (this thread).
 */
public class ApkCopyThread extends Thread {
    public static final String TAG = ApkCopyThread.class.getSimpleName();

    private final ApkCopyTask task;
    private final Uri uri;

    public ApkCopyThread(ApkCopyTask task, Uri uri) {
        super("ApkCopyThread");
        this.task = task;
        this.uri = uri;
    }

    @Override
    public void run() {
        // Decided once from the scheme, so every progress report for this run goes to the same
        // callback.
        final boolean download = ApkCopier.isDownload(uri);
        try {
            final String packageName = new ApkCopier(task.context).copy(uri, percent -> {
                if (download) {
                    task.onDownloadProgress(percent);
                } else {
                    task.onCopyProgress(percent);
                }
            });
            task.handler.post(() -> {
                dismissDialog();
                task.onApkCopied(packageName);
                task.onDone();
            });
        } catch (ApkCopier.CopyException e) {
            Logger.error(TAG, e);
            task.handler.post(this::dismissDialog);
            task.onError(e.errorCode, e.getMessage());
        } catch (Exception e) {
            Logger.error(TAG, e);
            task.handler.post(this::dismissDialog);
            // Any other exception, such as a runtime failure inside the copy, is reported as
            // COPY_FAILED.
            task.onError(ApkCopier.ErrorCode.COPY_FAILED, e.getMessage());
        }
    }

    private void dismissDialog() {
        try {
            // Skips a dialog that was never set or is already closed; a failing dismiss is only
            // logged.
            if (task.dialog != null && task.dialog.isShowing()) {
                task.dialog.dismiss();
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }
}
