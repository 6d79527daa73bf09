/*
 * Option for the interruption filter and whether to restore it on exit, flagged PREMIUM and
 * RUNTIME but not ALL_FIELDS; getPermissions reports one platform permission.
 */
package app.core.main.option.general.automation;

import android.Manifest;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

import java.util.Collection;
import java.util.Collections;

/**
 * Set do not disturb: CloneSettings.interruptionFilter, with restoreInterruptionFilterOnExit.
 */
public class AutomationOption2 extends Option {
    public AutomationOption2() {
        super(R.string.pref_interruption_filter, PREMIUM | RUNTIME, "interruptionFilter");
        addField("restoreInterruptionFilterOnExit", R.string.pref_restore_interruption_filter_on_exit);
    }

    @Override
    public Collection<String> getPermissions() {
        // Changing the interruption filter needs the platform permission for access to the
        // notification policy.
        return Collections.singletonList(Manifest.permission.ACCESS_NOTIFICATION_POLICY);
    }
}
