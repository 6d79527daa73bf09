/*
 * Configures ignoreCrashes with PREMIUM | RUNTIME and registers ignoreCrashesShowCrashMessages as
 * a second field, titled by its own string resource.
 */
package app.core.main.option.general.launching;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Ignore crashes: CloneSettings.ignoreCrashes, with ignoreCrashesShowCrashMessages.
 */
public class LaunchingOption21 extends Option {
    public LaunchingOption21() {
        super(R.string.pref_ignore_crashes, PREMIUM | RUNTIME, "ignoreCrashes");
        addField("ignoreCrashesShowCrashMessages", R.string.pref_ignore_crashes_show_crash_messages);
    }
}
