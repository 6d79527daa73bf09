/*
 * Declares the disableWatchApp setting as one option flagged PREMIUM only, with no fields added to
 * it.
 */
package app.core.main.option.general.wear;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Disable watch companion app: CloneSettings.disableWatchApp.
 */
public class WearOsOption2 extends Option {
    public WearOsOption2() {
        super(R.string.pref_disable_watch_app, PREMIUM, "disableWatchApp");
    }
}
