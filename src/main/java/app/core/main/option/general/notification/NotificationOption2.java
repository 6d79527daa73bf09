/*
 * Binds notificationCategories to its label as a single-field option flagged PREMIUM and RUNTIME,
 * with no permissions.
 */
package app.core.main.option.general.notification;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Notification categories: CloneSettings.notificationCategories.
 */
public class NotificationOption2 extends Option {
    public NotificationOption2() {
        super(R.string.pref_notification_categories, PREMIUM | RUNTIME, "notificationCategories");
    }
}
