/*
 * Declares the leanbackLauncherSupport setting as one option flagged PREMIUM only, with no fields
 * added.
 */
package app.core.main.option.general.tv;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Show in TV launcher: CloneSettings.leanbackLauncherSupport.
 */
public class TvOption2 extends Option {
    public TvOption2() {
        super(R.string.pref_leanback_launcher_support, PREMIUM, "leanbackLauncherSupport");
    }
}
