/*
 * Binds blockAllNotifications to its label as a single-field option flagged PREMIUM and RUNTIME,
 * with no permissions.
 */
package app.core.main.option.general.notification;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Block all notifications: CloneSettings.blockAllNotifications.
 */
public class NotificationOption3 extends Option {
    public NotificationOption3() {
        super(R.string.pref_block_all_notifications, PREMIUM | RUNTIME, "blockAllNotifications");
    }
}
