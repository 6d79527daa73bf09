/*
 * Option with the single field customCertificate and flags 0; it adds no fields and overrides
 * nothing.
 */
package app.core.main.option.general.cloning;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Custom signing certificate: CloneSettings.customCertificate.
 */
public class CloningOption12 extends Option {
    public CloningOption12() {
        super(R.string.pref_custom_certificate, 0, "customCertificate");
    }
}
