/*
 * Binds localOnlyNotifications to its label as a single-field option flagged PREMIUM and RUNTIME,
 * with no permissions.
 */
package app.core.main.option.general.notification;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Keep notifications on phone: CloneSettings.localOnlyNotifications.
 */
public class NotificationOption17 extends Option {
    public NotificationOption17() {
        super(R.string.pref_local_only_notifications, PREMIUM | RUNTIME, "localOnlyNotifications");
    }
}
