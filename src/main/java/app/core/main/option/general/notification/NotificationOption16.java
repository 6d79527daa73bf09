/*
 * Binds showNotificationTime to its label as a single-field option flagged PREMIUM and RUNTIME,
 * with no permissions.
 */
package app.core.main.option.general.notification;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Show notification time: CloneSettings.showNotificationTime.
 */
public class NotificationOption16 extends Option {
    public NotificationOption16() {
        super(R.string.pref_show_notification_time, PREMIUM | RUNTIME, "showNotificationTime");
    }
}
