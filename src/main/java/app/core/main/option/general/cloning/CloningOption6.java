/*
 * Option with the single field twitterLoginBehavior and flags 0; it adds no fields and overrides
 * nothing.
 */
package app.core.main.option.general.cloning;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Microblog login method: CloneSettings.twitterLoginBehavior.
 */
public class CloningOption6 extends Option {
    public CloningOption6() {
        super(R.string.pref_twitter_login_behavior, 0, "twitterLoginBehavior");
    }
}
