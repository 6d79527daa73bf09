/*
 * After each edit, checks the whole text against the type selected in the spinner and enables or
 * disables OK.
 */
package com.ralralor.appclones.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

public class ValueTextWatcher implements TextWatcher {

    public final PreferenceEditDialog dialog;

    public ValueTextWatcher(PreferenceEditDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Null until the OK button is stored after show(), so edits made before then are not
        // validated.
        Button okButton = (Button) dialog.okButtonRef.get();
        if (okButton != null) {
            String value = editable.toString();
            String type = (String) dialog.spinner.getSelectedItem();
            // Example: with type Long, typing "12a" disables OK, and deleting the "a" enables it
            // again.
            okButton.setEnabled(dialog.isValidValue(value, type));
        }
    }
}
