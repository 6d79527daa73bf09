/*
 * Binds singleNotificationCategory to its label as a single-field option flagged PREMIUM and
 * RUNTIME, with no permissions.
 */
package app.core.main.option.general.notification;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Single notification category: CloneSettings.singleNotificationCategory.
 */
public class NotificationOption13 extends Option {
    public NotificationOption13() {
        super(R.string.pref_single_notification_category, PREMIUM | RUNTIME, "singleNotificationCategory");
    }
}
