/*
 * Binds the volumeControlIndicator setting to its label as a single-field option flagged PREMIUM
 * and RUNTIME.
 */
package app.core.main.option.general.media;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Volume indicator style: CloneSettings.volumeControlIndicator.
 */
public class MediaOption10 extends Option {
    public MediaOption10() {
        super(R.string.pref_volume_control_indicator, PREMIUM | RUNTIME, "volumeControlIndicator");
    }
}
