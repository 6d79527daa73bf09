/*
 * Sets up an edit field as one line with a Done key that hides the soft keyboard and takes focus
 * out of the field.
 */
package helpers;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Set-up of filter fields.
 */
public final class EditTextHelper {
    private EditTextHelper() {
    }

    /**
     * One line; the keyboard's Done key hides the keyboard and leaves the field.
     */
    public static void setUp(final EditText editText) {
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Only the Done action is consumed; returning false for other actions leaves them to the
        // default handling.
        editText.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Once the keyboard is hidden, clearing focus means the field is no longer the
                // focused view.
                view.clearFocus();
                return true;
            }
            return false;
        });
    }
}
