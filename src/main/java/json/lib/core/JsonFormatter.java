package json.lib.core;

import com.google.gson.stream.JsonWriter;

import java.io.StringWriter;
import java.util.Arrays;

/**
 * Collects JSON written into it and gives it back as indented text.
 */
public class JsonFormatter {
    private final StringWriter out = new StringWriter();
    private final JsonWriter writer;

    /**
     * @param indent spaces per nesting level
     */
    public JsonFormatter(int indent) {
        writer = new JsonWriter(out);
        // An indent of 0 or less gives an empty indent, which JsonWriter writes as compact text
        // with no newlines.
        char[] spaces = new char[Math.max(0, indent)];
        Arrays.fill(spaces, ' ');
        writer.setIndent(new String(spaces));
        // Keeps explicit nulls in objects as "name": null instead of leaving the name out.
        writer.setSerializeNulls(true);
    }

    /**
     * The writer the JSON is written into.
     */
    public JsonWriter writer() {
        return writer;
    }

    @Override
    public String toString() {
        return out.toString();
    }
}
