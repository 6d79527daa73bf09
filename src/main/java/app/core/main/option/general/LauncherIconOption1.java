/*
 * One option for icon colours: iconHue is its main field with flags 0, and the constructor adds
 * saturation, lightness and effect as further fields, each with its own title.
 */
package app.core.main.option.general;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Change icon colors: CloneSettings.iconHue, with iconSaturation, iconLightness, iconEffect.
 */
public class LauncherIconOption1 extends Option {
    public LauncherIconOption1() {
        super(R.string.pref_icon_hue, 0, "iconHue");
        addField("iconSaturation", R.string.pref_icon_saturation);
        addField("iconLightness", R.string.pref_icon_lightness);
        addField("iconEffect", R.string.pref_icon_effect);
    }
}
