/*
 * Binds makeCameraApp to its title resource, passing PREMIUM alone as flags.
 */
package app.core.main.option.general.launching;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Use as camera app: CloneSettings.makeCameraApp.
 */
public class LaunchingOption14 extends Option {
    public LaunchingOption14() {
        super(R.string.pref_make_camera_app, PREMIUM, "makeCameraApp");
    }
}
