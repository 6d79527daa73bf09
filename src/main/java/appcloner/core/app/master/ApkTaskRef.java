package appcloner.core.app.master;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import appcloner.core.app.dialog.ApkTask;

/**
 * A weak reference to an {@link ApkTask} with a main-thread handler, so work retried for the task
 * can stop once the task is gone.
 */
public class ApkTaskRef {

    public final Handler handler = new Handler(Looper.getMainLooper());

    private final WeakReference<ApkTask> mTask;

    public ApkTaskRef(ApkTask task) {
        mTask = new WeakReference<>(task);
    }

    /** The task, or null once it has been collected. */
    public ApkTask get() {
        return mTask.get();
    }
}
