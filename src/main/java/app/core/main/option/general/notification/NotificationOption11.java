/*
 * Binds removeNotificationPeople to its label as a single-field option flagged PREMIUM and
 * RUNTIME.
 */
package app.core.main.option.general.notification;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Remove notification contacts: CloneSettings.removeNotificationPeople.
 */
public class NotificationOption11 extends Option {
    public NotificationOption11() {
        super(R.string.pref_remove_notification_people, PREMIUM | RUNTIME, "removeNotificationPeople");
    }
}
