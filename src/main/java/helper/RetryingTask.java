package helper;

import android.os.Handler;
import android.os.Looper;

import app.base.core.util.Logger;

/**
 * Runs a task on the main thread, retrying it while it fails (for example because a fragment it
 * uses does not exist yet). After the last failed attempt {@link #onError} gets the exception.
 */
public class RetryingTask {
    private static final String TAG = RetryingTask.class.getSimpleName();

    /**
     * The main looper runs the task and onError on the main thread, whichever thread calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int attempts;

    public RetryingTask() {
    }

    /**
     * @param initialDelayMs delay before the first attempt
     * @param retryDelayMs   delay before each further attempt
     * @param maxAttempts    number of attempts in all
     */
    public void start(final Runnable task, int initialDelayMs, final int retryDelayMs, final int maxAttempts) {
        // The count belongs to the instance, and each start resets it.
        attempts = 0;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                attempts++;
                try {
                    task.run();
                } catch (Throwable t) {
                    // maxAttempts includes the first try: with 3, the task runs at most 3 times. A
                    // value of 1 or less means no retry. Success ends the chain silently.
                    if (attempts < maxAttempts) {
                        Logger.debug(TAG, "attempt " + attempts + " failed; retrying: " + t);
                        // The same runnable is reposted, so the attempt count carries on.
                        handler.postDelayed(this, retryDelayMs);
                    } else {
                        onError(t);
                    }
                }
            }
        }, initialDelayMs);
    }

    /**
     * Called on the main thread when every attempt failed. The base logs the exception.
     */
    public void onError(Throwable exception) {
        Logger.error(TAG, exception);
    }
}
