package app.base.core.ui;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import helpers.widget.EditTextDialogBuilder;

/**
 * Asks for a link address: the field takes a URI, and the caller trims it and adds "http://" when
 * it is missing. The activity argument is the caller's own activity (the same object as the
 * context in its only use); the dialog needs nothing from it beyond the context.
 */
public class LinkInputDialogBuilder extends EditTextDialogBuilder {

    public LinkInputDialogBuilder(Context context, Activity activity) {
        // The activity argument is unused and only the context reaches the dialog.
        super(context);
    }

    @Override
    public EditText createEditText() {
        EditText field = super.createEditText();
        // A URI keyboard, with no auto-correction of the address.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        field.setHint("https://");
        return field;
    }
}
