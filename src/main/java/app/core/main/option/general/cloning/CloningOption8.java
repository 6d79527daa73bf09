/*
 * Option with the single field installToSdCard and flags 0; it adds no fields and overrides
 * nothing.
 */
package app.core.main.option.general.cloning;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Install to external storage: CloneSettings.installToSdCard.
 */
public class CloningOption8 extends Option {
    public CloningOption8() {
        super(R.string.pref_install_to_sd_card, 0, "installToSdCard");
    }
}
