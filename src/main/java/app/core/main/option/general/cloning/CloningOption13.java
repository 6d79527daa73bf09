/*
 * Option with the single field markAsGame and flags 0, with no overrides of Option.
 */
package app.core.main.option.general.cloning;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Mark as game: CloneSettings.markAsGame.
 */
public class CloningOption13 extends Option {
    public CloningOption13() {
        super(R.string.pref_mark_as_game, 0, "markAsGame");
    }
}
