/*
 * Option with the single field facebookLoginBehavior and flags 0; it adds no fields and overrides
 * nothing.
 */
package app.core.main.option.general.cloning;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Social network login method: CloneSettings.facebookLoginBehavior.
 */
public class CloningOption5 extends Option {
    public CloningOption5() {
        super(R.string.pref_facebook_login_behavior, 0, "facebookLoginBehavior");
    }
}
