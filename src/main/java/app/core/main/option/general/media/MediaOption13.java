/*
 * Binds allowSharingImages to its label as a single-field option flagged PREMIUM and RUNTIME.
 */
package app.core.main.option.general.media;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Allow sharing images: CloneSettings.allowSharingImages.
 */
public class MediaOption13 extends Option {
    public MediaOption13() {
        super(R.string.pref_allow_sharing_images, PREMIUM | RUNTIME, "allowSharingImages");
    }
}
