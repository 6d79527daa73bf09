/*
 * Binds audioPlaybackCapture to its label as a single-field option flagged PREMIUM and RUNTIME,
 * with no permissions.
 */
package app.core.main.option.general.media;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Audio playback capture: CloneSettings.audioPlaybackCapture.
 */
public class MediaOption6 extends Option {
    public MediaOption6() {
        super(R.string.pref_audio_playback_capture, PREMIUM | RUNTIME, "audioPlaybackCapture");
    }
}
