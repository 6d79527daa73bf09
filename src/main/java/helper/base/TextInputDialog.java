package helper.base;

import android.app.Activity;

import helpers.widget.EditTextDialogBuilder;

/** A single text field dialog opened from an activity. */
public class TextInputDialog extends EditTextDialogBuilder {

    public TextInputDialog(Activity activity) {
        super(activity);
    }
}
