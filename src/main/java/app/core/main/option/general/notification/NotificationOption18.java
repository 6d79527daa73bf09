/*
 * Binds noOngoingNotifications to its label as a single-field option flagged PREMIUM and RUNTIME,
 * with no permissions.
 */
package app.core.main.option.general.notification;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * No ongoing notifications: CloneSettings.noOngoingNotifications.
 */
public class NotificationOption18 extends Option {
    public NotificationOption18() {
        super(R.string.pref_no_ongoing_notifications, PREMIUM | RUNTIME, "noOngoingNotifications");
    }
}
