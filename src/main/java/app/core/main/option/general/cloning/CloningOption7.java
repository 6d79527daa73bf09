/*
 * Option with the single field signAsSystemApp and flags 0; it adds no fields or overrides.
 */
package app.core.main.option.general.cloning;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Sign as system app: CloneSettings.signAsSystemApp.
 */
public class CloningOption7 extends Option {
    public CloningOption7() {
        super(R.string.pref_sign_as_system_app, 0, "signAsSystemApp");
    }
}
