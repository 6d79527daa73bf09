package common;

import android.content.Context;
import android.preference.ListPreference;

/**
 * A list row over the constants of the builder's enum type: each entry and its stored value is
 * the constant's toString().
 */
public class EnumListPreference extends ListPreference {
    public EnumListPreference(PreferenceBuilder builder, Context context) {
        super(context);
        Object[] constants = builder.type.getEnumConstants();
        CharSequence[] entries = new CharSequence[constants.length];
        for (int i = 0; i < constants.length; i++) {
            // Labels and stored values are the same strings, so a current value selects an entry
            // only if it is set as toString().
            entries[i] = constants[i].toString();
        }
        setEntries(entries);
        setEntryValues(entries);
    }
}
