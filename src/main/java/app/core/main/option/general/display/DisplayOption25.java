/*
 * Configures the splashScreen option with PREMIUM | RUNTIME, then registers three extra fields,
 * for margin, duration and background color, each paired with its own title resource after the
 * base constructor call.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Splash screen: CloneSettings.splashScreen, with splashScreenMargin, splashScreenDuration, splashScreenBackgroundColor.
 */
public class DisplayOption25 extends Option {
    public DisplayOption25() {
        super(R.string.pref_splash_screen, PREMIUM | RUNTIME, "splashScreen");
        addField("splashScreenMargin", R.string.pref_splash_screen_margin);
        addField("splashScreenDuration", R.string.pref_splash_screen_duration);
        addField("splashScreenBackgroundColor", R.string.pref_splash_screen_background_color);
    }
}
