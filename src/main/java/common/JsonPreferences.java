package common;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import app.base.core.util.Logger;

/**
 * SharedPreferences that store objects as JSON strings. Subclasses may supply their own Gson
 * (the settings screen uses the CloneSettings one), which is used for reading and writing alike.
 */
public class JsonPreferences {
    public static final String TAG = JsonPreferences.class.getSimpleName();

    public final SharedPreferences preferences;

    public JsonPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public Gson getGson() {
        // A new Gson on each call. Overriding this changes how values are both read and written.
        return new Gson();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    /**
     * Reads the JSON stored under {@code key} as an object of {@code defaultValue}'s class. An
     * absent, unreadable or null value gives {@code defaultValue}.
     */
    @SuppressWarnings("unchecked")
    public <T> T getObject(String key, T defaultValue) {
        try {
            String json = preferences.getString(key, null);
            if (json != null) {
                // The class comes from the default value, so generic type arguments are not
                // available to Gson. A null default throws here, and null is returned.
                T value = (T) getGson().fromJson(json, defaultValue.getClass());
                // Gson gives null for the JSON literal null; the default is returned then.
                if (value != null) {
                    return value;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return defaultValue;
    }

    public Editor edit() {
        return new Editor(preferences.edit());
    }

    /** Wraps a SharedPreferences.Editor of these preferences. */
    public class Editor {
        public final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        /** Writes synchronously; true on success. */
        public boolean commit() {
            return editor.commit();
        }
    }
}
