/*
 * Option with the single field showTouches, flagged PREMIUM and RUNTIME, with no extra fields.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Show touches: CloneSettings.showTouches.
 */
public class DeveloperOption12 extends Option {
    public DeveloperOption12() {
        super(R.string.pref_show_touches, PREMIUM | RUNTIME, "showTouches");
    }
}
