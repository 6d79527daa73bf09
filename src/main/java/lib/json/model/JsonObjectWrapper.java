package lib.json.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import json.lib.core.JsonFormatter;

/**
 * A JSON object read with Gson into plain values, in the style of org.json: nested objects are
 * JsonObjectWrapper, arrays JsonArrayWrapper, whole numbers Integer (Long when larger), other
 * numbers Double, and an explicit JSON null is a null value. Key order is kept.
 */
public class JsonObjectWrapper {
    public final Map<String, Object> map;

    /**
     * @throws IllegalArgumentException when the text is not one JSON object
     */
    public JsonObjectWrapper(String json) {
        if (json == null) {
            throw new IllegalArgumentException("No JSON text");
        }
        JsonElement element;
        try {
            JsonReader reader = new JsonReader(new StringReader(json));
            // Strict parsing rejects non-standard JSON such as unquoted names, single quotes or
            // comments.
            reader.setLenient(false);
            element = new Gson().getAdapter(JsonElement.class).read(reader);
            // Only one value is allowed, so text like "{}{}" fails.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IllegalArgumentException("Text after the JSON object");
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("Invalid JSON: " + e.getMessage(), e);
        }
        // A top-level array, string, number or null is rejected.
        if (element == null || !element.isJsonObject()) {
            throw new IllegalArgumentException("Not a JSON object");
        }
        this.map = toMap(element.getAsJsonObject());
    }

    JsonObjectWrapper(JsonObject object) {
        this.map = toMap(object);
    }

    private static Map<String, Object> toMap(JsonObject object) {
        // LinkedHashMap keeps keys in the order they appear in the text.
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            map.put(entry.getKey(), toValue(entry.getValue()));
        }
        return map;
    }

    static Object toValue(JsonElement element) {
        // A missing element and a JSON null both become a null value; isNull and get tell these
        // apart from a missing key by using containsKey.
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            return new JsonObjectWrapper(element.getAsJsonObject());
        }
        if (element.isJsonArray()) {
            return new JsonArrayWrapper(element.getAsJsonArray());
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            // Goes by the number's text so that its own digits decide the type.
            return toNumber(primitive.getAsString());
        }
        return primitive.getAsString();
    }

    private static Number toNumber(String text) {
        try {
            BigDecimal decimal = new BigDecimal(text);
            // Text with no point or exponent is a whole number: "42" gives Integer 42,
            // "3000000000" gives Long. "1.0" and "1e2" give Double. A whole number beyond the long
            // range throws ArithmeticException and falls through to Double, e.g. 1.0E22.
            if (text.indexOf('.') == -1 && text.indexOf('e') == -1 && text.indexOf('E') == -1) {
                long value = decimal.longValueExact();
                if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                    return (int) value;
                }
                return value;
            }
        } catch (ArithmeticException | NumberFormatException ignored) {
        }
        return Double.parseDouble(text);
    }

    public Iterator<String> keys() {
        return map.keySet().iterator();
    }

    /**
     * @throws IllegalArgumentException when there is no such key
     */
    public Object get(String key) {
        // Uses containsKey so a key holding JSON null returns null instead of throwing.
        if (!map.containsKey(key)) {
            throw new IllegalArgumentException("No value for " + key);
        }
        return map.get(key);
    }

    /**
     * True only when the key holds an explicit JSON null; a missing key is not null.
     */
    public boolean isNull(String key) {
        return map.containsKey(key) && map.get(key) == null;
    }

    /**
     * @throws IllegalArgumentException when the key is missing or not an object
     */
    public JsonObjectWrapper getObject(String key) {
        Object value = get(key);
        if (!(value instanceof JsonObjectWrapper)) {
            throw new IllegalArgumentException("Value at " + key + " is not a JSON object");
        }
        return (JsonObjectWrapper) value;
    }

    /**
     * The object at key, or null when the key is missing or holds something else.
     */
    public JsonObjectWrapper optObject(String key) {
        // A JSON null at the key also gives null.
        Object value = map.get(key);
        return value instanceof JsonObjectWrapper ? (JsonObjectWrapper) value : null;
    }

    /**
     * @throws IllegalArgumentException when the key is missing or not an array
     */
    public JsonArrayWrapper getArray(String key) {
        Object value = get(key);
        if (!(value instanceof JsonArrayWrapper)) {
            throw new IllegalArgumentException("Value at " + key + " is not a JSON array");
        }
        return (JsonArrayWrapper) value;
    }

    /**
     * Writes this object into the formatter (indented as the formatter says).
     */
    public void writeTo(JsonFormatter formatter) {
        try {
            write(formatter.writer(), this);
            formatter.writer().flush();
        } catch (IOException e) {
            // Turns the checked IOException into an unchecked one, so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Recursive, so the call depth follows the nesting depth of the JSON.
     */
    static void write(JsonWriter writer, Object value) throws IOException {
        if (value == null) {
            writer.nullValue();
        } else if (value instanceof JsonObjectWrapper) {
            writer.beginObject();
            for (Map.Entry<String, Object> entry : ((JsonObjectWrapper) value).map.entrySet()) {
                writer.name(entry.getKey());
                write(writer, entry.getValue());
            }
            writer.endObject();
        } else if (value instanceof JsonArrayWrapper) {
            writer.beginArray();
            for (Object item : ((JsonArrayWrapper) value).list) {
                write(writer, item);
            }
            writer.endArray();
        } else if (value instanceof Boolean) {
            writer.value((Boolean) value);
        } else if (value instanceof Number) {
            writer.value((Number) value);
        } else {
            // Any other value, such as a String, is written as its text.
            writer.value(String.valueOf(value));
        }
    }

    /**
     * Compact JSON text of this object.
     */
    @Override
    public String toString() {
        try {
            StringWriter out = new StringWriter();
            JsonWriter writer = new JsonWriter(out);
            // Same null handling as JsonFormatter, so explicit nulls survive the round trip. With
            // no indent set, the output is compact.
            writer.setSerializeNulls(true);
            write(writer, this);
            writer.flush();
            return out.toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<Object> toList(JsonArray array) {
        List<Object> list = new ArrayList<>();
        for (JsonElement element : array) {
            list.add(toValue(element));
        }
        return list;
    }
}
