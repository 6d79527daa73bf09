/*
 * Binds muteForTextOnScreen to its label as a single-field option flagged PREMIUM and RUNTIME,
 * with no permissions.
 */
package app.core.main.option.general.media;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Mute while text is shown: CloneSettings.muteForTextOnScreen.
 */
public class MediaOption2 extends Option {
    public MediaOption2() {
        super(R.string.pref_mute_for_text_on_screen, PREMIUM | RUNTIME, "muteForTextOnScreen");
    }
}
