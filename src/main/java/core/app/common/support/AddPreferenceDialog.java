package core.app.common.support;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.ralralor.appclones.R;
import com.ralralor.appclones.activity.PreferencesEditorActivity;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import helpers.widget.EditTextDialogBuilder;

/**
 * Asks for the key of a new preference. The caller keeps OK disabled; this dialog enables it
 * (through {@code okButtonRef}, set once the dialog is shown) while the key is not blank and is
 * not already a key of the file shown in the editor.
 */
public class AddPreferenceDialog extends EditTextDialogBuilder {

    private final PreferencesEditorActivity mActivity;
    /**
     * Filled by the caller once the dialog is shown. Edits made before that change nothing.
     */
    private final AtomicReference<Button> mOkButtonRef;

    public AddPreferenceDialog(Context context, PreferencesEditorActivity activity, AtomicReference<Button> okButtonRef) {
        super(context);
        mActivity = activity;
        mOkButtonRef = okButtonRef;
    }

    @Override
    public EditText createEditText() {
        EditText field = super.createEditText();
        field.setHint(R.string.preference_key_hint);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                Button okButton = mOkButtonRef.get();
                if (okButton != null) {
                    // Checked again on every edit.
                    okButton.setEnabled(isNewKey(s.toString()));
                }
            }
        });
        return field;
    }

    private boolean isNewKey(String key) {
        // Blank and whitespace-only keys are rejected. The duplicate check below uses the key as
        // typed, untrimmed.
        if (TextUtils.isEmpty(key.trim())) {
            return false;
        }
        // When the editor holds no map for the selected file, any non-blank key counts as new.
        Map<String, String> shownValues = mActivity.mChangedValues.get(mActivity.mSelectedFileName);
        return shownValues == null || !shownValues.containsKey(key);
    }
}
