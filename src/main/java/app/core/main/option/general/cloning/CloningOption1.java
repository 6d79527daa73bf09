/*
 * Option with the single field mergeOriginalClassesDex and flags 0, marked with the
 * CompatibilityWarning annotation; it overrides nothing from Option.
 */
package app.core.main.option.general.cloning;

import app.core.main.option.api.CompatibilityWarning;
import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Merge original code files: CloneSettings.mergeOriginalClassesDex.
 */
@CompatibilityWarning
public class CloningOption1 extends Option {
    public CloningOption1() {
        super(R.string.pref_merge_original_classes_dex, 0, "mergeOriginalClassesDex");
    }
}
