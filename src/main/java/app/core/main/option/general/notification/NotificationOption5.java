/*
 * Declares the notification light option, with defaultNotificationLights as the main field and two
 * extra fields whose dotted paths reach into it, the pattern first and then the color.
 */
package app.core.main.option.general.notification;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Notification light: CloneSettings.defaultNotificationLights, with defaultNotificationLights.notificationLightsPattern, defaultNotificationLights.notificationLightsColor.
 */
public class NotificationOption5 extends Option {
    public NotificationOption5() {
        super(R.string.pref_default_notification_lights, PREMIUM | RUNTIME, "defaultNotificationLights");
        // Unlike the other extra fields here, these paths are prefixed with the main field's name,
        // so renaming defaultNotificationLights means changing both strings too.
        addField("defaultNotificationLights.notificationLightsPattern", R.string.pref_notification_lights_pattern);
        addField("defaultNotificationLights.notificationLightsColor", R.string.pref_notification_lights_color);
    }
}
