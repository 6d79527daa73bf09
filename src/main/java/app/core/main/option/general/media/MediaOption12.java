/*
 * Declares the flashlight option, which binds flashlightWhileAppOpen under PREMIUM and RUNTIME and
 * reports CAMERA as the one Android permission it requires.
 */
package app.core.main.option.general.media;

import android.Manifest;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

import java.util.Collection;
import java.util.Collections;

/**
 * Flashlight while app is open: CloneSettings.flashlightWhileAppOpen.
 */
public class MediaOption12 extends Option {
    public MediaOption12() {
        super(R.string.pref_flashlight_while_app_open, PREMIUM | RUNTIME, "flashlightWhileAppOpen");
    }

    /**
     * Returns an immutable single-entry list, so callers cannot add to it.
     */
    @Override
    public Collection<String> getPermissions() {
        return Collections.singletonList(Manifest.permission.CAMERA);
    }
}
