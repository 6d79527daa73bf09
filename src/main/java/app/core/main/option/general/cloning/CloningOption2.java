/*
 * Option with the single field keepAppLabel and flags 0; it adds no fields or overrides.
 */
package app.core.main.option.general.cloning;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Keep original app label: CloneSettings.keepAppLabel.
 */
public class CloningOption2 extends Option {
    public CloningOption2() {
        super(R.string.pref_keep_app_label, 0, "keepAppLabel");
    }
}
