/*
 * Binds fakeCamera to its label; it is the only option here marked @ArtRequired and the only one
 * that adds HOOK to PREMIUM and RUNTIME.
 */
package app.core.main.option.general.media;

import app.core.main.option.api.ArtRequired;
import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Fake camera: CloneSettings.fakeCamera.
 */
@ArtRequired
public class MediaOption7 extends Option {
    public MediaOption7() {
        super(R.string.pref_fake_camera, PREMIUM | RUNTIME | HOOK, "fakeCamera");
    }
}
