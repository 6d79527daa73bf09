/*
 * Option with the single field interpretedMode, flagged PREMIUM and RUNTIME; it adds no fields or
 * overrides.
 */
package app.core.main.option.general.developer;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Interpreted mode: CloneSettings.interpretedMode.
 */
public class DeveloperOption14 extends Option {
    public DeveloperOption14() {
        super(R.string.pref_interpreted_mode, PREMIUM | RUNTIME, "interpretedMode");
    }
}
