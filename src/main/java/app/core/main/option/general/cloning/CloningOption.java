/*
 * Option with the single field cloningMode and flags 0; all of its behaviour comes from Option.
 */
package app.core.main.option.general.cloning;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Package renaming method: CloneSettings.cloningMode.
 */
public class CloningOption extends Option {
    public CloningOption() {
        super(R.string.pref_rename_packages, 0, "cloningMode");
    }
}
