/*
 * Binds startSound to its label as a single-field option flagged PREMIUM and RUNTIME.
 */
package app.core.main.option.general.media;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Play sound on start: CloneSettings.startSound.
 */
public class MediaOption4 extends Option {
    public MediaOption4() {
        super(R.string.pref_start_sound, PREMIUM | RUNTIME, "startSound");
    }
}
