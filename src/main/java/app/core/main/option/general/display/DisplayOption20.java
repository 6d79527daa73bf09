/*
 * Sets up rotationLock with PREMIUM | RUNTIME flags, then registers forceRotationLockUsingOverlay
 * as a second field, which is titled by its own string resource.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Lock screen rotation: CloneSettings.rotationLock, with forceRotationLockUsingOverlay.
 */
public class DisplayOption20 extends Option {
    public DisplayOption20() {
        super(R.string.pref_rotation_lock, PREMIUM | RUNTIME, "rotationLock");
        addField("forceRotationLockUsingOverlay", R.string.pref_force_rotation_lock_using_overlay);
    }
}
