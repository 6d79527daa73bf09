package app.base.core.keystore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import app.base.core.util.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ralralor.appclones.keystore.KeyStoreInfo;

/**
 * Keeps the custom certificate (KeyStoreInfo) as JSON in the default preferences. The clone task
 * signs with it when it is not empty.
 */
public final class KeyStoreManager {
    public static final String TAG = KeyStoreManager.class.getSimpleName();

    public static final String PREF_KEY_STORE_INFO = "custom_certificate_key_store";

    private KeyStoreManager() {
    }

    /**
     * The stored certificate; an empty KeyStoreInfo when none is stored or it cannot be read.
     */
    @NonNull
    public static KeyStoreInfo load(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when nothing was ever saved.
        String json = preferences.getString(PREF_KEY_STORE_INFO, null);
        if (json != null) {
            try {
                KeyStoreInfo keyStoreInfo = new Gson().fromJson(json, KeyStoreInfo.class);
                // Gson gives null for a value like "null", so that also falls back to an empty
                // KeyStoreInfo.
                if (keyStoreInfo != null) {
                    return keyStoreInfo;
                }
            } catch (JsonParseException e) {
                // A malformed value is only logged. It stays stored, and every load returns an
                // empty KeyStoreInfo.
                Logger.error(TAG, e);
            }
        }
        // Callers never get null.
        return new KeyStoreInfo();
    }

    /**
     * Stores the certificate (an empty one keeps only its store type); null removes it.
     */
    public static void save(Context context, KeyStoreInfo keyStoreInfo) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // After a null save, load returns an empty KeyStoreInfo.
        if (keyStoreInfo == null) {
            editor.remove(PREF_KEY_STORE_INFO);
        } else {
            editor.putString(PREF_KEY_STORE_INFO, new Gson().toJson(keyStoreInfo));
        }
        editor.apply();
    }
}
