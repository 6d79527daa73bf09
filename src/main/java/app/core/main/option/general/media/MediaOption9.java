/*
 * Binds disableNewPictureVideoEvents to its label under PREMIUM alone; it is the only media option
 * that leaves out RUNTIME.
 */
package app.core.main.option.general.media;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Ignore new photo and video events: CloneSettings.disableNewPictureVideoEvents.
 */
public class MediaOption9 extends Option {
    public MediaOption9() {
        super(R.string.pref_disable_new_picture_video_events, PREMIUM, "disableNewPictureVideoEvents");
    }
}
