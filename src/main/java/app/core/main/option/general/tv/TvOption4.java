/*
 * Declares the makeHomeApp setting as one option flagged PREMIUM only, with no fields.
 */
package app.core.main.option.general.tv;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Use as home app: CloneSettings.makeHomeApp.
 */
public class TvOption4 extends Option {
    public TvOption4() {
        super(R.string.pref_make_home_app, PREMIUM, "makeHomeApp");
    }
}
