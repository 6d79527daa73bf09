package clone.runtime;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import androidx.annotation.Nullable;

import core.app.common.prefs.IPreferencesService;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the clone side of {@link IPreferencesService}: reads and writes the preference
 * XML files in the clone's {@code shared_prefs} folder, in the format Android's
 * SharedPreferences use ({@code <map>} with {@code <string>}, {@code <int>}, {@code <long>},
 * {@code <float>}, {@code <boolean>}, {@code <set>} and {@code <null>} entries). Each file read
 * or written is reported to the clone's file-access log.
 * <p>
 * Values go out encoded "type:value"; a "String set" is its items one per line.
 */
public class PreferencesStandIn extends IPreferencesService.Stub {
    public static final String TYPE_STRING = "String";
    public static final String TYPE_INTEGER = "Integer";
    public static final String TYPE_LONG = "Long";
    public static final String TYPE_FLOAT = "Float";
    public static final String TYPE_BOOLEAN = "Boolean";
    public static final String TYPE_STRING_SET = "String set";

    private final Context context;
    private final String packageName;

    public PreferencesStandIn(Context context, String packageName) {
        this.context = context.getApplicationContext();
        this.packageName = packageName;
    }

    private CloneRuntime runtime() {
        return CloneRuntime.get(context, packageName);
    }

    @Override
    public List<String> getFileNames() {
        List<String> names = new ArrayList<>();
        File[] files = runtime().getSharedPrefsDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".xml")) {
                    names.add(file.getName());
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    @Override
    public Map<String, String> getPreferences(String fileName) {
        CloneRuntime runtime = runtime();
        synchronized (runtime) {
            File file = prefsFile(runtime, fileName);
            Map<String, Object> values = read(runtime, file);
            Map<String, String> encoded = new HashMap<>();
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                encoded.put(entry.getKey(), encode(entry.getValue()));
            }
            return encoded;
        }
    }

    @Override
    public void setPreference(String fileName, String key, @Nullable String encodedValue) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Empty key");
        }
        CloneRuntime runtime = runtime();
        synchronized (runtime) {
            File file = prefsFile(runtime, fileName);
            Map<String, Object> values = file.exists() ? read(runtime, file) : new LinkedHashMap<>();
            if (encodedValue == null) {
                values.remove(key);
            } else {
                values.put(key, decode(encodedValue));
            }
            write(runtime, file, values);
        }
    }

    @Override
    public void forceStop() {
        try {
            runtime().forceStop();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to stop " + packageName, e);
        }
    }

    /** The file of that name in the prefs folder; names with a path or another suffix are refused. */
    private static File prefsFile(CloneRuntime runtime, String fileName) {
        if (fileName == null || !fileName.endsWith(".xml") || fileName.indexOf('/') >= 0
                || fileName.indexOf(File.separatorChar) >= 0 || fileName.startsWith(".")) {
            throw new IllegalArgumentException("Not a preference file name: " + fileName);
        }
        return new File(runtime.getSharedPrefsDir(), fileName);
    }

    // ---- encoding -----------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    static String encode(@Nullable Object value) {
        if (value instanceof Integer) {
            return TYPE_INTEGER + ":" + value;
        } else if (value instanceof Long) {
            return TYPE_LONG + ":" + value;
        } else if (value instanceof Float) {
            return TYPE_FLOAT + ":" + value;
        } else if (value instanceof Boolean) {
            return TYPE_BOOLEAN + ":" + value;
        } else if (value instanceof Set) {
            return TYPE_STRING_SET + ":" + TextUtils.join("\n", (Set<String>) value);
        } else {
            // A stored null shows as an empty string.
            return TYPE_STRING + ":" + (value == null ? "" : value);
        }
    }

    /** Parses "type:value"; a value that does not fit its type throws. */
    static Object decode(String encodedValue) {
        int colon = encodedValue.indexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("Not \"type:value\": " + encodedValue);
        }
        String type = encodedValue.substring(0, colon);
        String value = encodedValue.substring(colon + 1);
        switch (type) {
            case TYPE_STRING:
                return value;
            case TYPE_INTEGER:
                return Integer.parseInt(value.trim());
            case TYPE_LONG:
                return Long.parseLong(value.trim());
            case TYPE_FLOAT:
                return Float.parseFloat(value.trim());
            case TYPE_BOOLEAN:
                if ("true".equals(value) || "false".equals(value)) {
                    return Boolean.parseBoolean(value);
                }
                throw new IllegalArgumentException("Not a boolean: " + value);
            case TYPE_STRING_SET:
                Set<String> set = new LinkedHashSet<>();
                if (!value.isEmpty()) {
                    set.addAll(Arrays.asList(value.split("\n", -1)));
                }
                return set;
            default:
                throw new IllegalArgumentException("Unknown type: " + type);
        }
    }

    // ---- XML files ----------------------------------------------------------------------------

    private static Map<String, Object> read(CloneRuntime runtime, File file) {
        runtime.onFileAccess("read", file.getPath());
        Map<String, Object> values = new LinkedHashMap<>();
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, StandardCharsets.UTF_8.name());
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG || parser.getDepth() != 2) {
                    continue;
                }
                String tag = parser.getName();
                String name = parser.getAttributeValue(null, "name");
                if (name == null) {
                    throw new IOException("Entry without name in " + file);
                }
                switch (tag) {
                    case "string":
                        values.put(name, parser.nextText());
                        break;
                    case "int":
                        values.put(name, Integer.parseInt(parser.getAttributeValue(null, "value")));
                        break;
                    case "long":
                        values.put(name, Long.parseLong(parser.getAttributeValue(null, "value")));
                        break;
                    case "float":
                        values.put(name, Float.parseFloat(parser.getAttributeValue(null, "value")));
                        break;
                    case "boolean":
                        values.put(name, Boolean.parseBoolean(parser.getAttributeValue(null, "value")));
                        break;
                    case "null":
                        values.put(name, null);
                        break;
                    case "set":
                        values.put(name, readSet(parser));
                        break;
                    default:
                        throw new IOException("Unknown entry <" + tag + "> in " + file);
                }
            }
        } catch (IOException | XmlPullParserException | NumberFormatException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        return values;
    }

    private static Set<String> readSet(XmlPullParser parser) throws IOException, XmlPullParserException {
        Set<String> set = new LinkedHashSet<>();
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            }
            if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())) {
                set.add(parser.nextText());
            }
        }
        return set;
    }

    /** Writes the whole file anew through a temporary file, so a failed write leaves the old one. */
    @SuppressWarnings("unchecked")
    private static void write(CloneRuntime runtime, File file, Map<String, Object> values) {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create " + dir);
        }
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, StandardCharsets.UTF_8.name());
            serializer.startDocument(StandardCharsets.UTF_8.name(), true);
            serializer.startTag(null, "map");
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                String name = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof String) {
                    serializer.startTag(null, "string").attribute(null, "name", name);
                    serializer.text((String) value);
                    serializer.endTag(null, "string");
                } else if (value instanceof Set) {
                    serializer.startTag(null, "set").attribute(null, "name", name);
                    for (String item : (Set<String>) value) {
                        serializer.startTag(null, "string").text(item).endTag(null, "string");
                    }
                    serializer.endTag(null, "set");
                } else {
                    String tag;
                    if (value instanceof Integer) {
                        tag = "int";
                    } else if (value instanceof Long) {
                        tag = "long";
                    } else if (value instanceof Float) {
                        tag = "float";
                    } else if (value instanceof Boolean) {
                        tag = "boolean";
                    } else {
                        tag = "null";
                    }
                    serializer.startTag(null, tag).attribute(null, "name", name);
                    if (value != null) {
                        serializer.attribute(null, "value", String.valueOf(value));
                    }
                    serializer.endTag(null, tag);
                }
            }
            serializer.endTag(null, "map");
            serializer.endDocument();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        if (!temp.renameTo(file)) {
            throw new IllegalStateException("Cannot replace " + file);
        }
        runtime.onFileAccess("write", file.getPath());
    }
}
