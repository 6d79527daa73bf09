/*
 * Binds blockAllToasts to its label as a single-field option flagged PREMIUM and RUNTIME.
 */
package app.core.main.option.general.notification;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Block all toasts: CloneSettings.blockAllToasts.
 */
public class NotificationOption21 extends Option {
    public NotificationOption21() {
        super(R.string.pref_block_all_toasts, PREMIUM | RUNTIME, "blockAllToasts");
    }
}
