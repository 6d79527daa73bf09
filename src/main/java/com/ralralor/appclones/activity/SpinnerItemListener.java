/*
 * When the type selection changes, switches the value field's keyboard to that type and checks the
 * current text again, enabling OK only if the text is valid. Example: "3.5" stays valid for Float
 * but disables OK after a switch to Integer.
 */
package com.ralralor.appclones.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

public class SpinnerItemListener implements AdapterView.OnItemSelectedListener {

    public final PreferenceEditDialog dialog;

    public SpinnerItemListener(PreferenceEditDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String type = (String) dialog.spinner.getItemAtPosition(position);
        dialog.applyInputType(type);
        // Null before the dialog has been shown; the input type still changes, but no validation
        // runs.
        Button okButton = (Button) dialog.okButtonRef.get();
        if (okButton != null) {
            String text = dialog.editText.getText().toString();
            okButton.setEnabled(dialog.isValidValue(text, type));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
