package shared.clones.core.util;

import android.app.Dialog;
import android.content.Context;

import com.ralralor.appclones.R;

/**
 * The progress dialog of an {@link ApkCopyTask}: a horizontal bar in percent with "Copying…" or
 * "Downloading…". {@link #show()} starts it from the task's last reported progress; after that the
 * task updates the shown dialog itself (ApkCopyTask.updateProgress), and the copy thread dismisses
 * it at the end. It cannot be cancelled by the user, because the copy cannot be stopped.
 */
public class ApkCopyProgressDialog {

    private final ApkCopyTask mTask;
    private final Context mContext;

    public ApkCopyProgressDialog(ApkCopyTask task, Context context) {
        mTask = task;
        mContext = context;
    }

    /**
     * The task updates this dialog only if it is kept in the task's dialog field.
     */
    public Dialog show() {
        android.app.ProgressDialog dialog = new android.app.ProgressDialog(mContext);
        dialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.setMessage(mContext.getString(mTask.downloading
                ? R.string.apk_copy_progress_downloading
                : R.string.apk_copy_progress_copying));
        // Starts from the task's last progress, so a dialog shown after the copy began does not
        // restart at 0.
        dialog.setProgress(mTask.progress);
        dialog.show();
        return dialog;
    }
}
