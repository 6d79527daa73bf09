/*
 * Option with the single field ignoreUpdates and flags 0; it adds no fields or overrides.
 */
package app.core.main.option.general.cloning;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Ignore original app updates: CloneSettings.ignoreUpdates.
 */
public class CloningOption9 extends Option {
    public CloningOption9() {
        super(R.string.pref_ignore_updates, 0, "ignoreUpdates");
    }
}
