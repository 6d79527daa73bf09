/*
 * Binds volumeRockerLocker to its label as a single-field option flagged PREMIUM and RUNTIME.
 */
package app.core.main.option.general.media;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Lock volume keys to stream: CloneSettings.volumeRockerLocker.
 */
public class MediaOption5 extends Option {
    public MediaOption5() {
        super(R.string.pref_volume_rocker_locker, PREMIUM | RUNTIME, "volumeRockerLocker");
    }
}
