/*
 * Shows a one-field text dialog for the Google Maps API key kept in the default shared
 * preferences. show() reads the current key once and fills the field with it. It wires OK, Clear
 * and Cancel to write, remove or leave the preference, then returns the styled dialog to the
 * caller.
 */
package app.base.core.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.ralralor.appclones.R;

import helper.DialogUtils;
import helpers.widget.EditTextDialogBuilder;

/**
 * Edits the Google Maps API key that clones use for their maps (default preference
 * "google_maps_api_key"). OK stores the trimmed key, or removes it when the field is empty;
 * "Clear" removes it.
 */
public class GoogleMapsApiKeyDialog {
    public static final String KEY = "google_maps_api_key";

    private final Activity mActivity;

    public GoogleMapsApiKeyDialog(Activity activity) {
        mActivity = activity;
    }

    public Dialog show() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // This is null when no key is stored, and setText(null) then leaves the field empty.
        final String currentKey = preferences.getString(KEY, null);
        // createEditText is overridden so the field gets the hint, input type and current key when
        // the builder makes it.
        final EditTextDialogBuilder builder = new EditTextDialogBuilder(mActivity) {
            @Override
            public EditText createEditText() {
                EditText field = super.createEditText();
                // With no-suggestions input, the keyboard neither offers nor learns words from the
                // key.
                field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                field.setHint(R.string.google_maps_api_key_hint);
                field.setText(currentKey);
                return field;
            }
        };
        builder.setTitle(R.string.pref_google_maps_api_key)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // A field holding only spaces trims to empty and removes the stored key rather
                    // than saving blanks.
                    String key = builder.getInputText().toString().trim();
                    if (TextUtils.isEmpty(key)) {
                        preferences.edit().remove(KEY).apply();
                    } else {
                        preferences.edit().putString(KEY, key).apply();
                    }
                })
                .setNeutralButton(R.string.dialog_clear, (dialog, which) -> preferences.edit().remove(KEY).apply())
                .setNegativeButton(android.R.string.cancel, null);
        Dialog dialog = builder.show();
        DialogUtils.style(dialog);
        return dialog;
    }
}
