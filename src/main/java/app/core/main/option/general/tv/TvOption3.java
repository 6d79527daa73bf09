/*
 * Declares the disableChromecastButton setting as one option flagged both PREMIUM and RUNTIME,
 * with no fields added.
 */
package app.core.main.option.general.tv;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Hide cast button: CloneSettings.disableChromecastButton.
 */
public class TvOption3 extends Option {
    public TvOption3() {
        super(R.string.pref_disable_chromecast_button, PREMIUM | RUNTIME, "disableChromecastButton");
    }
}
