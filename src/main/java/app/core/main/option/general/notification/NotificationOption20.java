/*
 * Binds notificationTimeout to its label as a single-field option flagged PREMIUM and RUNTIME.
 */
package app.core.main.option.general.notification;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Notification timeout: CloneSettings.notificationTimeout.
 */
public class NotificationOption20 extends Option {
    public NotificationOption20() {
        super(R.string.pref_notification_timeout, PREMIUM | RUNTIME, "notificationTimeout");
    }
}
