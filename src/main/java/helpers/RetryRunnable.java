package helpers;

import appcloner.core.app.master.ApkTaskRef;

import app.base.core.util.Logger;

/**
 * Runs a task, and while it throws, runs it again after a delay on the task reference's handler.
 * It gives up after maxAttempts, or as soon as the referenced task is gone.
 */
public class RetryRunnable implements Runnable {
    private static final String TAG = RetryRunnable.class.getSimpleName();

    private final ApkTaskRef ref;
    private final Runnable task;
    private final int maxAttempts;
    private final int delayMs;
    private int attempts;

    public RetryRunnable(ApkTaskRef ref, Runnable task, int maxAttempts, int delayMs) {
        this.ref = ref;
        this.task = task;
        this.maxAttempts = maxAttempts;
        this.delayMs = delayMs;
    }

    @Override
    public void run() {
        // Counted before running. With maxAttempts 3 the task runs at most 3 times, and a value of
        // 1 or less allows a single run.
        attempts++;
        try {
            task.run();
        } catch (Exception e) {
            if (attempts < maxAttempts && ref.get() != null) {
                // Reposts this same instance so the attempt count carries over. Nothing is posted
                // after a run that succeeds.
                ref.handler.postDelayed(this, delayMs);
            } else {
                // Only the last failure is logged. Earlier ones are dropped silently.
                Logger.error(TAG, e);
                Logger.warn(TAG, "run; giving up after " + attempts + " attempts");
            }
        }
    }
}
