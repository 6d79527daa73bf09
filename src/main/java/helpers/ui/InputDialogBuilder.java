package helpers.ui;

import android.content.Context;

import helpers.widget.EditTextDialogBuilder;

/** A single text field dialog; the base of more specific input dialogs. */
public class InputDialogBuilder extends EditTextDialogBuilder {

    public InputDialogBuilder(Context context) {
        super(context);
    }
}
