/*
 * Declares the quiet hours option, with notificationQuietTime as the main field and two time
 * fields registered after it, notificationQuietTimeStart and then notificationQuietTimeEnd, under
 * PREMIUM and RUNTIME.
 */
package app.core.main.option.general.notification;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Notification quiet hours: CloneSettings.notificationQuietTime, with notificationQuietTimeStart, notificationQuietTimeEnd.
 */
public class NotificationOption6 extends Option {
    public NotificationOption6() {
        super(R.string.pref_notification_quiet_time, PREMIUM | RUNTIME, "notificationQuietTime");
        addField("notificationQuietTimeStart", R.string.pref_notification_quiet_time_start);
        addField("notificationQuietTimeEnd", R.string.pref_notification_quiet_time_end);
    }
}
