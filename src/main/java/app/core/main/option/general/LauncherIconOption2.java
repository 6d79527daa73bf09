/*
 * Option with the single field iconRotation and flags 0; it adds no fields and overrides nothing
 * from Option.
 */
package app.core.main.option.general;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Rotate icon: CloneSettings.iconRotation.
 */
public class LauncherIconOption2 extends Option {
    public LauncherIconOption2() {
        super(R.string.pref_icon_rotation, 0, "iconRotation");
    }
}
