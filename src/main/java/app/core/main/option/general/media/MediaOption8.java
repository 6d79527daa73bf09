/*
 * Binds disableCameras to its label as a single-field option flagged PREMIUM and RUNTIME.
 */
package app.core.main.option.general.media;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Disable cameras: CloneSettings.disableCameras.
 */
public class MediaOption8 extends Option {
    public MediaOption8() {
        super(R.string.pref_disable_cameras, PREMIUM | RUNTIME, "disableCameras");
    }
}
