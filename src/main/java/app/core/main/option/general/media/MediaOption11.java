/*
 * Binds volumeControlIndicatorStep to its label as a single-field option flagged PREMIUM and
 * RUNTIME, with no permissions.
 */
package app.core.main.option.general.media;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Volume step size: CloneSettings.volumeControlIndicatorStep.
 */
public class MediaOption11 extends Option {
    public MediaOption11() {
        super(R.string.pref_volume_control_indicator_step, PREMIUM | RUNTIME, "volumeControlIndicatorStep");
    }
}
