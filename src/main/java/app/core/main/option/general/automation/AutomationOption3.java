/*
 * Option with the single field sendBroadcastOnStart, flagged PREMIUM and RUNTIME, that adds no
 * fields or permissions.
 */
package app.core.main.option.general.automation;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Send broadcast on start: CloneSettings.sendBroadcastOnStart.
 */
public class AutomationOption3 extends Option {
    public AutomationOption3() {
        super(R.string.pref_send_broadcast_on_start, PREMIUM | RUNTIME, "sendBroadcastOnStart");
    }
}
