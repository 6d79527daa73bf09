package lib.json.model;

import com.google.gson.JsonArray;

import java.util.List;

/**
 * A JSON array whose items are plain values as in {@link JsonObjectWrapper}.
 */
public class JsonArrayWrapper {
    public final List<Object> list;

    JsonArrayWrapper(JsonArray array) {
        this.list = JsonObjectWrapper.toList(array);
    }

    /**
     * The item at index as text.
     *
     * @throws IllegalArgumentException when the item is null, an object or an array
     */
    public String getString(int index) {
        // An index outside the list throws IndexOutOfBoundsException here.
        Object value = list.get(index);
        if (value == null || value instanceof JsonObjectWrapper || value instanceof JsonArrayWrapper) {
            throw new IllegalArgumentException("Value at " + index + " is not a string");
        }
        // Numbers and booleans become text, e.g. 3 gives "3" and true gives "true".
        return String.valueOf(value);
    }
}
