/*
 * Binds notificationTextReplacements to its label as a single-field option flagged PREMIUM and
 * RUNTIME, with no permissions.
 */
package app.core.main.option.general.notification;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Replace notification text: CloneSettings.notificationTextReplacements.
 */
public class NotificationOption9 extends Option {
    public NotificationOption9() {
        super(R.string.pref_notification_text_replacements, PREMIUM | RUNTIME, "notificationTextReplacements");
    }
}
