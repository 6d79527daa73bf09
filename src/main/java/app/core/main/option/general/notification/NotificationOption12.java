/*
 * Binds simpleNotifications to its label as a single-field option flagged PREMIUM and RUNTIME.
 */
package app.core.main.option.general.notification;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Simple notifications: CloneSettings.simpleNotifications.
 */
public class NotificationOption12 extends Option {
    public NotificationOption12() {
        super(R.string.pref_simple_notifications, PREMIUM | RUNTIME, "simpleNotifications");
    }
}
