/*
 * Binds notificationFilter to its label as a single-field option flagged PREMIUM and RUNTIME.
 */
package app.core.main.option.general.notification;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Filter notifications: CloneSettings.notificationFilter.
 */
public class NotificationOption1 extends Option {
    public NotificationOption1() {
        super(R.string.pref_notification_filter, PREMIUM | RUNTIME, "notificationFilter");
    }
}
