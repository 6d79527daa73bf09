/*
 * Declares the microphone mute option, which binds muteMic under PREMIUM and RUNTIME and needs
 * MODIFY_AUDIO_SETTINGS, the same permission the mute-on-start option reports.
 */
package app.core.main.option.general.media;

import android.Manifest;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

import java.util.Collection;
import java.util.Collections;

/**
 * Mute microphone: CloneSettings.muteMic.
 */
public class MediaOption3 extends Option {
    public MediaOption3() {
        super(R.string.pref_mute_mic, PREMIUM | RUNTIME, "muteMic");
    }

    /**
     * Returns an immutable list with exactly one entry.
     */
    @Override
    public Collection<String> getPermissions() {
        return Collections.singletonList(Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }
}
