/*
 * Binds notificationPriority to its label as a single-field option flagged PREMIUM and RUNTIME.
 */
package app.core.main.option.general.notification;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Notification priority: CloneSettings.notificationPriority.
 */
public class NotificationOption14 extends Option {
    public NotificationOption14() {
        super(R.string.pref_notification_priority, PREMIUM | RUNTIME, "notificationPriority");
    }
}
