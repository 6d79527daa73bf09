package helpers;

import com.ralralor.appclones.activity.MainActivity;

import common.OrientationLock;

/**
 * Locks the main screen's orientation while the APK copy progress is shown.
 */
public class ActivityLock extends OrientationLock {
    public ActivityLock(MainActivity activity) {
        super(activity);
    }
}
