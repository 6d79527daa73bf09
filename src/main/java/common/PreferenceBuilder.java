package common;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.ralralor.appclones.R;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Builds one android.preference row for a value, by the value's type: a check box for booleans,
 * a list for enums or for a given list of values, and a text field for everything else (strings
 * and numbers as they are, collections with one entry per line, maps as "key=value" lines, other
 * objects as JSON). When the builder is bound to a field, the row is not persisted: the bound
 * object is the only place the value is stored, and {@link PreferenceChangeHandler} writes changes
 * back to it.
 */
public class PreferenceBuilder {
    public Context context;
    public CharSequence title;
    public String key;
    public boolean enabled = true;
    public Object target;
    public CharSequence dialogTitle;
    public CharSequence dialogMessage;
    /** Shown and stored when the field holds null or the text is left empty. */
    public Object defaultValue;
    public int iconRes;
    public boolean singleLine;
    public int inputType;
    public Integer order;
    public FieldAccessor accessor;
    public Class<?> type;
    /** The allowed values; null for a free value. A list row stores the index of its value. */
    public List<?> values;

    private final Gson gson = new Gson();

    public PreferenceBuilder(Context context) {
        this.context = context;
    }

    /**
     * Binds the row to a field of the target: the value is read from and written to it.
     */
    public void bind(Object target, Field field) {
        // Lets the accessor read and write private fields by reflection.
        field.setAccessible(true);
        this.target = target;
        this.accessor = new FieldAccessor(target, field);
        // The declared field type picks the kind of row in build() and the parser in fromText().
        this.type = field.getType();
    }

    /**
     * Builds the row from the current value of the bound field, with a PreferenceChangeHandler
     * that writes changes back.
     */
    public Preference build() {
        // The bound field's current value wins. The default only fills in for null.
        Object value = accessor != null ? accessor.get() : null;
        if (value == null) {
            value = defaultValue;
        }

        Preference preference;
        if (values != null) {
            ListPreference listPreference = createListPreference();
            CharSequence[] entries = new CharSequence[values.size()];
            CharSequence[] entryValues = new CharSequence[values.size()];
            for (int i = 0; i < values.size(); i++) {
                entries[i] = getEntry(i);
                // Indices are stored instead of the values, so values that are null or have no
                // text form can still be listed.
                entryValues[i] = Integer.toString(i);
            }
            listPreference.setEntries(entries);
            listPreference.setEntryValues(entryValues);
            // A value not in the list leaves the row with no selection and no summary.
            int index = indexOf(value);
            if (index >= 0) {
                listPreference.setValue(Integer.toString(index));
                listPreference.setSummary(getSummary(entries[index]));
            }
            preference = listPreference;

        } else if (isBoolean(type)) {
            CheckBoxPreference checkBoxPreference = createCheckBoxPreference();
            // Null shows as unchecked.
            checkBoxPreference.setChecked(Boolean.TRUE.equals(value));
            // getSummary(null) is null, so check box rows never get a summary.
            checkBoxPreference.setSummary(getSummary(null));
            preference = checkBoxPreference;

        } else if (type.isEnum()) {
            ListPreference listPreference = new EnumListPreference(this, context);
            if (value != null) {
                // Must match EnumListPreference's entry values, which are each constant's
                // toString().
                listPreference.setValue(value.toString());
            }
            listPreference.setSummary(getSummary(value));
            preference = listPreference;

        } else {
            preference = createTextPreference(value);
        }

        preference.setOnPreferenceChangeListener(new PreferenceChangeHandler(this));
        if (iconRes != 0) {
            preference.setIcon(iconRes);
        }
        preference.setTitle(title);
        preference.setKey(key);
        preference.setEnabled(enabled);
        // Only rows with neither a field accessor nor a target are saved to SharedPreferences
        // under their key.
        preference.setPersistent(accessor == null && target == null);
        if (preference instanceof DialogPreference) {
            ((DialogPreference) preference).setDialogTitle(dialogTitle != null ? dialogTitle : title);
            if (dialogMessage != null) {
                ((DialogPreference) preference).setDialogMessage(dialogMessage);
            }
        }
        if (order != null) {
            preference.setOrder(order);
        }
        return preference;
    }

    public ListPreference createListPreference() {
        return new ListPreference(context);
    }

    public CheckBoxPreference createCheckBoxPreference() {
        return new CheckBoxPreference(context);
    }

    /**
     * A text row holding the value as text; the EditText gets the builder's input type and
     * single-line setting.
     */
    public Preference createTextPreference(Object value) {
        EditTextPreference preference = createEditTextPreference();
        preference.setText(toText(value));
        preference.setSummary(getSummary(value));
        EditText editText = preference.getEditText();
        // Zero means no input type was given; the EditText keeps its own.
        if (inputType != 0) {
            editText.setInputType(inputType);
        }
        // Applied even when false, so collection and map text can span several lines.
        editText.setSingleLine(singleLine);
        return preference;
    }

    @NonNull
    public EditTextPreference createEditTextPreference() {
        return new EditTextPreference(context);
    }

    /**
     * The text shown for values.get(index): enum constants in words ("NO_CHANGE" becomes
     * "No change"), null as "No change", booleans as "On"/"Off".
     */
    public CharSequence getEntry(int index) {
        Object value = values.get(index);
        if (value == null) {
            return context.getText(R.string.option_value_no_change);
        }
        if (value instanceof Boolean) {
            return context.getText((Boolean) value ? R.string.option_value_on : R.string.option_value_off);
        }
        if (value instanceof Enum) {
            // List labels use the enum name, not toString(), unlike the values of enum rows.
            return toWords(((Enum<?>) value).name());
        }
        return toText(value);
    }

    /**
     * The summary for a value: the value as text, collections on one line; nothing for null or
     * empty values.
     */
    public CharSequence getSummary(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof CharSequence) {
            // Text is returned as it is, keeping any spans. Empty text gives no summary.
            return ((CharSequence) value).length() > 0 ? (CharSequence) value : null;
        }
        String text = toText(value);
        if (value instanceof Collection || value instanceof Map) {
            // Joins the lines from toText so the summary reads on one line: items "a" and "b" show
            // as "a, b".
            text = text.replace("\n", ", ");
        }
        return text.isEmpty() ? null : text;
    }

    /**
     * The value as the text row shows it. A byte is shown unsigned: (byte) -1 is "255".
     */
    public String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Byte) {
            // Masked to 0..255 so the text round-trips through fromText, which accepts only that
            // range.
            return Integer.toString(((Byte) value) & 0xff);
        }
        if (value instanceof Collection) {
            StringBuilder text = new StringBuilder();
            for (Object item : (Collection<?>) value) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                // Strings are written as they are; other items are written as JSON so fromText can
                // parse each line back with the item type.
                text.append(item instanceof String ? (String) item : gson.toJson(item));
            }
            return text.toString();
        }
        if (value instanceof Map) {
            StringBuilder text = new StringBuilder();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                // fromText splits each line at the first '=', so a key must not contain '=' to
                // read back the same.
                text.append(entry.getKey()).append('=').append(entry.getValue());
            }
            return text.toString();
        }
        if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean || value instanceof Enum) {
            return value.toString();
        }
        return gson.toJson(value);
    }

    /**
     * Parses the text of a text row into a value of the bound type. Empty text gives the default
     * value. Throws IllegalArgumentException when the text does not fit the type.
     */
    public Object fromText(String text) {
        String trimmed = text == null ? "" : text.trim();
        Class<?> boxed = box(type);
        // Strings are not trimmed. Only exactly empty text gives the default, and surrounding
        // spaces are kept.
        if (boxed == String.class || boxed == CharSequence.class) {
            return text == null || text.isEmpty() ? defaultValue : text;
        }
        // Collections and maps skip this, so empty text gives an empty collection or map rather
        // than the default.
        if (trimmed.isEmpty() && !Collection.class.isAssignableFrom(boxed) && !Map.class.isAssignableFrom(boxed)) {
            // A primitive field cannot hold null, so empty text with no default is rejected
            // instead of being stored as null.
            if (defaultValue == null && type.isPrimitive()) {
                throw new IllegalArgumentException("A value is required");
            }
            return defaultValue;
        }
        if (boxed == Integer.class) {
            // NumberFormatException is an IllegalArgumentException, so bad numbers reach callers
            // as the documented exception.
            return Integer.parseInt(trimmed);
        }
        if (boxed == Long.class) {
            return Long.parseLong(trimmed);
        }
        if (boxed == Float.class) {
            return Float.parseFloat(trimmed);
        }
        if (boxed == Double.class) {
            return Double.parseDouble(trimmed);
        }
        if (boxed == Byte.class) {
            int unsigned = Integer.parseInt(trimmed);
            if (unsigned < 0 || unsigned > 255) {
                throw new IllegalArgumentException("Out of range: " + unsigned);
            }
            // Values 128..255 wrap to negative bytes: 200 is stored as (byte) -56.
            return (byte) unsigned;
        }
        if (boxed == Boolean.class) {
            // Any text other than a case-insensitive "true" gives false. This never throws.
            return Boolean.parseBoolean(trimmed);
        }
        if (Collection.class.isAssignableFrom(boxed)) {
            Type itemType = getTypeArgument(0);
            // A field that can hold an ArrayList (List, Collection) gets one. Other collection
            // fields get a HashSet, which drops order and duplicates.
            Collection<Object> collection = boxed.isAssignableFrom(ArrayList.class) ? new ArrayList<>() : new HashSet<>();
            // One item per line. Blank lines are skipped.
            for (String line : trimmed.split("\n")) {
                line = line.trim();
                if (!line.isEmpty()) {
                    collection.add(itemType == String.class ? line : parseJson(line, itemType));
                }
            }
            return collection;
        }
        if (Map.class.isAssignableFrom(boxed)) {
            Type valueType = getTypeArgument(1);
            Map<String, Object> map = new HashMap<>();
            for (String line : trimmed.split("\n")) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                int separator = line.indexOf('=');
                // Rejects lines with no '=' and lines with an empty key. The value is everything
                // after the first '='.
                if (separator <= 0) {
                    throw new IllegalArgumentException("Expected key=value: " + line);
                }
                String value = line.substring(separator + 1).trim();
                // A repeated key keeps the value from its last line.
                map.put(line.substring(0, separator).trim(), valueType == String.class ? value : parseJson(value, valueType));
            }
            return map;
        }
        // The generic field type lets Gson build parameterised objects. Without a bound field only
        // the raw class is known.
        return parseJson(trimmed, accessor != null ? accessor.field.getGenericType() : type);
    }

    private Object parseJson(String json, Type type) {
        Object value = gson.fromJson(json, type);
        if (value == null) {
            // Refusing null means a value parsed from JSON is never null.
            throw new IllegalArgumentException("No value: " + json);
        }
        return value;
    }

    /** The type argument of the bound collection or map field; String when it is not known. */
    private Type getTypeArgument(int index) {
        if (accessor != null && accessor.field.getGenericType() instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) accessor.field.getGenericType()).getActualTypeArguments();
            // A raw field type or a missing argument falls back to String, so items stay as text.
            if (index < arguments.length) {
                return arguments[index];
            }
        }
        return String.class;
    }

    private int indexOf(Object value) {
        for (int i = 0; i < values.size(); i++) {
            if (Objects.equals(values.get(i), value)) {
                return i;
            }
        }
        return -1;
    }

    static boolean isBoolean(Class<?> type) {
        return type == Boolean.class || type == boolean.class;
    }

    static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        // Other primitives, such as short and char, are returned unchanged and end up parsed as
        // JSON.
        return type;
    }

    /** "NO_CHANGE" becomes "No change". */
    private static String toWords(String constantName) {
        String words = constantName.replace('_', ' ').toLowerCase(Locale.ROOT);
        return words.isEmpty() ? words : Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    /**
     * Reads and writes one field of a target object. getTarget() may be overridden to find the
     * object each time (for example when the settings object is replaced).
     */
    public static class FieldAccessor {
        public final Field field;
        private final Object target;

        public FieldAccessor(Object target, Field field) {
            this.target = target;
            this.field = field;
        }

        public Object getTarget() {
            return target;
        }

        /** The field's value, or null when there is no target. */
        public Object get() {
            Object object = getTarget();
            // No target reads as null, so build() falls back to the default value.
            if (object == null) {
                return null;
            }
            try {
                return field.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        public void set(Object value) {
            Object object = getTarget();
            if (object == null) {
                throw new IllegalStateException("No object to store " + field.getName() + " in");
            }
            try {
                field.set(object, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
