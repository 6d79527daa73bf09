/*
 * Option with the single field skipNativeLibraries and flags 0; it adds no fields and overrides
 * nothing from Option.
 */
package app.core.main.option.general.cloning;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Skip native libraries: CloneSettings.skipNativeLibraries.
 */
public class SkipNativeLibrariesOption extends Option {
    public SkipNativeLibrariesOption() {
        super(R.string.pref_skip_native_libraries, 0, "skipNativeLibraries");
    }
}
