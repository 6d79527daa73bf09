/*
 * Declares the makeWatchApp setting as one option flagged PREMIUM only, with no fields added.
 */
package app.core.main.option.general.wear;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Make watch app: CloneSettings.makeWatchApp.
 */
public class WearOsOption1 extends Option {
    public WearOsOption1() {
        super(R.string.pref_make_watch_app, PREMIUM, "makeWatchApp");
    }
}
