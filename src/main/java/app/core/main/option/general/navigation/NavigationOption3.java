/*
 * Declares the floating back button option, with floatingBackButton as the main field and six more
 * fields registered in order after it, all under the option's PREMIUM and RUNTIME flags.
 */
package app.core.main.option.general.navigation;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Floating back button: CloneSettings.floatingBackButton, with floatingBackButtonSize, floatingBackButtonPositionPerScreen, floatingBackButtonDoubleBackTap, floatingBackButtonLongPressAction, floatingBackButtonColor, floatingBackButtonOpacity.
 */
public class NavigationOption3 extends Option {
    public NavigationOption3() {
        super(R.string.pref_floating_back_button, PREMIUM | RUNTIME, "floatingBackButton");
        // Each addField pairs a settings path with its own label resource, while the main field
        // takes its label from the superclass call above; the fields are registered in the order
        // of these calls.
        addField("floatingBackButtonSize", R.string.pref_floating_back_button_size);
        addField("floatingBackButtonPositionPerScreen", R.string.pref_floating_back_button_position_per_screen);
        addField("floatingBackButtonDoubleBackTap", R.string.pref_floating_back_button_double_back_tap);
        addField("floatingBackButtonLongPressAction", R.string.pref_floating_back_button_long_press_action);
        addField("floatingBackButtonColor", R.string.pref_floating_back_button_color);
        addField("floatingBackButtonOpacity", R.string.pref_floating_back_button_opacity);
    }
}
