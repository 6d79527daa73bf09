package app.core.main.util;

import app.base.core.util.Logger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.ralralor.appclones.R;

import java.io.File;
import java.util.List;

/**
 * Progress UI of the clone task: a progress dialog while the clone is built, then a short
 * "done" message, or an error dialog. Every method may be called from the worker thread; the UI
 * work is posted to the main thread, and nothing is shown once the activity is finishing.
 */
public class CloningProgressHandler {
    public static final String TAG = CloningProgressHandler.class.getSimpleName();

    private final Activity activity;
    /**
     * Bound to the main looper, so calls from the worker thread all run their UI work on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only read and written inside posted runnables, so only on the main thread.
     */
    private ProgressDialog progressDialog;

    public CloningProgressHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the progress dialog titled with the app's name.
     */
    public void onStart(final CharSequence appName) {
        post(() -> {
            // An earlier dialog is closed first, so a second start does not leave two on screen.
            dismiss();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(appName);
            progressDialog.setMessage(activity.getString(R.string.cloning_progress_message));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.show();
        });
    }

    /**
     * @param percent 0..100 over the whole task (all clone numbers of a batch)
     */
    public void onProgress(final int percent) {
        post(() -> {
            if (progressDialog != null) {
                // Clamped to the dialog's 0..100 range: 120 shows 100 and -5 shows 0.
                progressDialog.setProgress(Math.max(0, Math.min(100, percent)));
            }
        });
    }

    public void onDone(final List<File> apkFiles) {
        post(() -> {
            dismiss();
            // The count picks the plural form and also fills the number in the message.
            String message = activity.getResources().getQuantityString(R.plurals.cloning_done_message,
                    apkFiles.size(), apkFiles.size());
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        });
    }

    public void onError(final Exception e) {
        // Logged on the calling thread, even when the activity is finishing and no dialog is
        // shown.
        Logger.error(TAG, e);
        post(() -> {
            dismiss();
            String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.title_cloning_failed)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        });
    }

    private void dismiss() {
        if (progressDialog != null) {
            // dismiss can throw once the dialog's window is gone; the reference is dropped either
            // way.
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            progressDialog = null;
        }
    }

    private void post(final Runnable runnable) {
        handler.post(() -> {
            // Checked when the runnable runs rather than when it is posted, since the activity may
            // finish in between.
            if (activity.isFinishing()) {
                return;
            }
            // A failing UI step is logged instead of being thrown on the main thread.
            try {
                runnable.run();
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        });
    }
}
