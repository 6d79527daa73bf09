/*
 * Binds notificationVisibility to its label as a single-field option flagged PREMIUM and RUNTIME,
 * with no permissions.
 */
package app.core.main.option.general.notification;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Lock screen visibility: CloneSettings.notificationVisibility.
 */
public class NotificationOption7 extends Option {
    public NotificationOption7() {
        super(R.string.pref_notification_visibility, PREMIUM | RUNTIME, "notificationVisibility");
    }
}
