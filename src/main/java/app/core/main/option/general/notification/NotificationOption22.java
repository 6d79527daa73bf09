/*
 * Declares the toast position option, with toastPosition as the main field and two alignment
 * fields registered after it, toastHorizontalAlignment and then toastVerticalAlignment, all under
 * PREMIUM and RUNTIME.
 */
package app.core.main.option.general.notification;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Toast position: CloneSettings.toastPosition, with toastHorizontalAlignment, toastVerticalAlignment.
 */
public class NotificationOption22 extends Option {
    public NotificationOption22() {
        super(R.string.pref_toast_position, PREMIUM | RUNTIME, "toastPosition");
        addField("toastHorizontalAlignment", R.string.pref_toast_horizontal_alignment);
        addField("toastVerticalAlignment", R.string.pref_toast_vertical_alignment);
    }
}
