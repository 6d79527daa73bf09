/*
 * Binds removeNotificationIcon to its label as a single-field option flagged PREMIUM and RUNTIME,
 * with no permissions.
 */
package app.core.main.option.general.notification;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Remove notification icon: CloneSettings.removeNotificationIcon.
 */
public class NotificationOption19 extends Option {
    public NotificationOption19() {
        super(R.string.pref_remove_notification_icon, PREMIUM | RUNTIME, "removeNotificationIcon");
    }
}
