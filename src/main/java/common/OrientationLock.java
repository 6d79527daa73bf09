/*
 * Pins an activity to the orientation it is in while some work runs: the constructor records the
 * activity's requested orientation and requests the current one, and unlock puts the recorded
 * value back once.
 */
package common;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;

import java.lang.ref.WeakReference;

/**
 * Keeps an activity in its current orientation from construction until {@link #unlock()}, which
 * restores the orientation it requested before.
 */
public class OrientationLock {
    /**
     * A weak reference lets the activity be collected while locked; unlock then has nothing to
     * restore.
     */
    private final WeakReference<Activity> activityRef;
    private final int savedOrientation;
    private boolean locked;

    public OrientationLock(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        this.savedOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(currentOrientation(activity));
        this.locked = true;
    }

    private static int currentOrientation(Activity activity) {
        // From API 18 SCREEN_ORIENTATION_LOCKED keeps whatever rotation is showing; earlier
        // versions map the configuration to plain landscape or portrait, so a reversed rotation is
        // not kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return ActivityInfo.SCREEN_ORIENTATION_LOCKED;
        }
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Restores the earlier orientation; later calls do nothing.
     */
    public void unlock() {
        if (!locked) {
            return;
        }
        locked = false;
        Activity activity = activityRef.get();
        if (activity != null) {
            activity.setRequestedOrientation(savedOrientation);
        }
    }
}
