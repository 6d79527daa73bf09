/*
 * Builds the multiWindow option, flagged PREMIUM only, then attaches multiWindowNoPause as an
 * extra field with its own title resource.
 */
package app.core.main.option.general.display;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Multi-window support: CloneSettings.multiWindow, with multiWindowNoPause.
 */
public class DisplayOption17 extends Option {
    public DisplayOption17() {
        super(R.string.pref_multi_window, PREMIUM, "multiWindow");
        addField("multiWindowNoPause", R.string.pref_multi_window_no_pause);
    }
}
