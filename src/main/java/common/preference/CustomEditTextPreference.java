package common.preference;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.EditText;

/**
 * An EditTextPreference whose dialog can be opened from outside (showDialog is public) and whose
 * cursor starts at the end of the current text.
 */
public class CustomEditTextPreference extends EditTextPreference {
    public CustomEditTextPreference(Context context) {
        super(context);
    }

    @Override
    public void showDialog(Bundle state) {
        // This override only widens access from protected to public; the behaviour is the
        // superclass's.
        super.showDialog(state);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        EditText editText = getEditText();
        // With the cursor at the end, typing appends to the current text instead of inserting
        // before it.
        editText.setSelection(editText.getText().length());
    }
}
