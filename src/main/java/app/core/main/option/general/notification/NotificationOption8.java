/*
 * Declares the accent color option, with notificationColor as the main field and
 * notificationColorUseStatusBarColor registered after it as a second field under PREMIUM and
 * RUNTIME.
 */
package app.core.main.option.general.notification;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Notification accent color: CloneSettings.notificationColor, with notificationColorUseStatusBarColor.
 */
public class NotificationOption8 extends Option {
    public NotificationOption8() {
        super(R.string.pref_notification_color, PREMIUM | RUNTIME, "notificationColor");
        addField("notificationColorUseStatusBarColor", R.string.pref_notification_color_use_status_bar_color);
    }
}
