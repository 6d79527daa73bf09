/*
 * Declares the mute-on-start option, which binds muteOnStart under PREMIUM and RUNTIME and reports
 * MODIFY_AUDIO_SETTINGS as its only permission.
 */
package app.core.main.option.general.media;

import android.Manifest;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

import java.util.Collection;
import java.util.Collections;

/**
 * Mute on start: CloneSettings.muteOnStart.
 */
public class MediaOption1 extends Option {
    public MediaOption1() {
        super(R.string.pref_mute_on_start, PREMIUM | RUNTIME, "muteOnStart");
    }

    /**
     * Returns an immutable list that always has exactly one entry.
     */
    @Override
    public Collection<String> getPermissions() {
        return Collections.singletonList(Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }
}
