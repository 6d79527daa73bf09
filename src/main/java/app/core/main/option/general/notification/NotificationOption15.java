/*
 * Binds headsUpNotifications to its label as a single-field option flagged PREMIUM and RUNTIME.
 */
package app.core.main.option.general.notification;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Pop-up notifications: CloneSettings.headsUpNotifications.
 */
public class NotificationOption15 extends Option {
    public NotificationOption15() {
        super(R.string.pref_heads_up_notifications, PREMIUM | RUNTIME, "headsUpNotifications");
    }
}
