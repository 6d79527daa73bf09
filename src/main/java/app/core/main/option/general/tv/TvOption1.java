/*
 * Declares the joystickPointer setting as one option with a title resource, and hands six more
 * joystickPointer keys to addField, each with its own string resource. Super must run first, so
 * the base is set up before any field is added.
 */
package app.core.main.option.general.tv;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

/**
 * Remote control pointer: CloneSettings.joystickPointer, with joystickPointerSize, joystickPointerColor, joystickPointerOpacity, joystickPointerToggleKeyCode, joystickPointerToggleLongPress, joystickPointerShowInitially.
 */
public class TvOption1 extends Option {
    public TvOption1() {
        // PREMIUM | RUNTIME puts both flag bits in one int, as the cast button option also does;
        // the other TV and watch options pass PREMIUM alone.
        super(R.string.pref_joystick_pointer, PREMIUM | RUNTIME, "joystickPointer");
        addField("joystickPointerSize", R.string.pref_joystick_pointer_size);
        addField("joystickPointerColor", R.string.pref_joystick_pointer_color);
        addField("joystickPointerOpacity", R.string.pref_joystick_pointer_opacity);
        addField("joystickPointerToggleKeyCode", R.string.pref_joystick_pointer_toggle_key_code);
        addField("joystickPointerToggleLongPress", R.string.pref_joystick_pointer_toggle_long_press);
        addField("joystickPointerShowInitially", R.string.pref_joystick_pointer_show_initially);
    }
}
