/*
 * Binds toastDuration to its label as a single-field option flagged PREMIUM and RUNTIME.
 */
package app.core.main.option.general.notification;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Toast duration: CloneSettings.toastDuration.
 */
public class NotificationOption23 extends Option {
    public NotificationOption23() {
        super(R.string.pref_toast_duration, PREMIUM | RUNTIME, "toastDuration");
    }
}
