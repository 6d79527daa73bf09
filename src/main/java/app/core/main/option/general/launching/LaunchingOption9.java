/*
 * Declares the screen-off exit option, with exitAppOnScreenOff as the main field and
 * exitAppOnScreenOffDelaySeconds registered as a second field once the superclass constructor has
 * run.
 */
package app.core.main.option.general.launching;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Exit when screen turns off: CloneSettings.exitAppOnScreenOff, with exitAppOnScreenOffDelaySeconds.
 */
public class LaunchingOption9 extends Option {
    public LaunchingOption9() {
        super(R.string.pref_exit_app_on_screen_off, PREMIUM | RUNTIME, "exitAppOnScreenOff");
        addField("exitAppOnScreenOffDelaySeconds", R.string.pref_exit_app_on_screen_off_delay_seconds);
    }
}
