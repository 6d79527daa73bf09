/*
 * Declares the notification vibration option, which binds notificationVibration under PREMIUM and
 * RUNTIME and reports VIBRATE as the one Android permission it needs.
 */
package app.core.main.option.general.notification;

import android.Manifest;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

import java.util.Collection;
import java.util.Collections;

/**
 * Notification vibration: CloneSettings.notificationVibration.
 */
public class NotificationOption4 extends Option {
    public NotificationOption4() {
        super(R.string.pref_notification_vibration, PREMIUM | RUNTIME, "notificationVibration");
    }

    /**
     * Returns an immutable single-entry list, so callers cannot add to it.
     */
    @Override
    public Collection<String> getPermissions() {
        return Collections.singletonList(Manifest.permission.VIBRATE);
    }
}
