package helpers.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

/**
 * A dialog builder whose content is a text field, with optional extra views below it. The field
 * and the extra views are made in {@link #create()}, not in the constructor, so subclasses can
 * use their own fields (assigned after {@code super(context)}) in {@link #createEditText()} and
 * {@link #addExtraViews(LinearLayout)}.
 */
public class EditTextDialogBuilder extends AlertDialog.Builder {

    /** The text field; set when the dialog is created (or earlier by a subclass). */
    public EditText editText;

    private LinearLayout mLayout;

    public EditTextDialogBuilder(Context context) {
        super(context);
    }

    /** Makes the text field: a single-line field by default. */
    public EditText createEditText() {
        AppCompatEditText field = new AppCompatEditText(getContext());
        field.setSingleLine(true);
        return field;
    }

    /** Adds views below the text field; none by default. */
    public void addExtraViews(LinearLayout layout) {}

    /** The field's current text, or "" before the dialog is created. */
    public CharSequence getInputText() {
        return editText != null ? editText.getText() : "";
    }

    @Override
    public AlertDialog create() {
        // The layout is built once per builder; later create() calls reuse the view already set on
        // the builder.
        if (mLayout == null) {
            Context context = getContext();
            // 20 dp in pixels, e.g. density 2.0 gives 40 px at the sides, 20 px on top and none
            // below.
            int padding = Math.round(20 * context.getResources().getDisplayMetrics().density);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(padding, padding / 2, padding, 0);

            EditText field = createEditText();
            // A field that a subclass assigned earlier stays in editText; the field made here is
            // added to the layout either way.
            if (editText == null) {
                editText = field;
            }
            layout.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Called after the field is added, so extra views always come below it.
            addExtraViews(layout);
            setView(layout);
            mLayout = layout;
        }

        // The view must be set before super.create(), or the dialog is built without it.
        AlertDialog dialog = super.create();
        Window window = dialog.getWindow();
        if (window != null) {
            // opens the keyboard with the dialog
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        return dialog;
    }
}
