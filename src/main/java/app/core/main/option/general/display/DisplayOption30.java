/*
 * Declares pictureInPictureSupport with only the PREMIUM flag, then adds three extra fields, for
 * the notification, the long press and the key code, each with its own title resource, after the
 * base constructor call.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Picture-in-picture support: CloneSettings.pictureInPictureSupport, with pictureInPictureNotification, pictureInPictureLongPress, pictureInPictureKeyCode.
 */
public class DisplayOption30 extends Option {
    public DisplayOption30() {
        super(R.string.pref_picture_in_picture_support, PREMIUM, "pictureInPictureSupport");
        addField("pictureInPictureNotification", R.string.pref_picture_in_picture_notification);
        addField("pictureInPictureLongPress", R.string.pref_picture_in_picture_long_press);
        addField("pictureInPictureKeyCode", R.string.pref_picture_in_picture_key_code);
    }
}
