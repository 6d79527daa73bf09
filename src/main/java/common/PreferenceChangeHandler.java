package common;

import android.preference.Preference;

/**
 * Writes a row's new value to the field its builder is bound to, converted to the field's type
 * (a list index to the listed value, an enum name to its constant, text to a number or
 * collection), and updates the row's summary. A value that does not fit the type is refused.
 */
public class PreferenceChangeHandler implements Preference.OnPreferenceChangeListener {
    private final PreferenceBuilder builder;

    public PreferenceChangeHandler(PreferenceBuilder builder) {
        this.builder = builder;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Object value;
        CharSequence summary;
        try {
            if (builder.values != null) {
                // The value arrives as the chosen entry's index in text form. A non-number or an
                // out-of-range index throws, and the change is then refused.
                int index = Integer.parseInt(String.valueOf(newValue));
                value = builder.values.get(index);
                summary = builder.getSummary(builder.getEntry(index));

            } else if (PreferenceBuilder.isBoolean(builder.type)) {
                // Check box rows deliver a Boolean. Any other value is read as text, where only
                // "true" (in any case) gives true.
                value = newValue instanceof Boolean ? newValue : Boolean.valueOf(String.valueOf(newValue));
                summary = builder.getSummary(null);

            } else if (builder.type.isEnum()) {
                value = toConstant(String.valueOf(newValue));
                summary = builder.getSummary(value);

            } else {
                value = builder.fromText(newValue == null ? null : newValue.toString());
                summary = builder.getSummary(value);
            }
            // With no accessor the value is still converted and the summary updated, but nothing
            // is stored.
            if (builder.accessor != null) {
                builder.accessor.set(value);
            }

        } catch (RuntimeException e) {
            // not a value of the field's type
            return false;
        }
        // This runs only after conversion and storing succeeded, so a refused value keeps the old
        // summary.
        preference.setSummary(summary);
        return true;
    }

    /** The constant whose toString() or name is the text, else the one at that index. */
    private Object toConstant(String text) {
        Object[] constants = builder.type.getEnumConstants();
        for (Object constant : constants) {
            if (constant.toString().equals(text) || ((Enum<?>) constant).name().equals(text)) {
                return constant;
            }
        }
        // When no name matched, the text is taken as an ordinal. A non-number or out-of-range
        // ordinal throws, which the caller turns into a refusal.
        return constants[Integer.parseInt(text)];
    }
}
