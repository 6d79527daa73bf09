/*
 * Binds removeNotificationActions to its label as a single-field option flagged PREMIUM and
 * RUNTIME.
 */
package app.core.main.option.general.notification;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Remove notification buttons: CloneSettings.removeNotificationActions.
 */
public class NotificationOption10 extends Option {
    public NotificationOption10() {
        super(R.string.pref_remove_notification_actions, PREMIUM | RUNTIME, "removeNotificationActions");
    }
}
