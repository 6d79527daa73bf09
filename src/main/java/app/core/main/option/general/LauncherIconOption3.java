/*
 * Option whose main field is flipIcon, with flags 0; the constructor adds flipIconVertically as a
 * second field with its own title.
 */
package app.core.main.option.general;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Flip icon: CloneSettings.flipIcon, with flipIconVertically.
 */
public class LauncherIconOption3 extends Option {
    public LauncherIconOption3() {
        super(R.string.pref_flip_icon, 0, "flipIcon");
        addField("flipIconVertically", R.string.pref_flip_icon_vertically);
    }
}
