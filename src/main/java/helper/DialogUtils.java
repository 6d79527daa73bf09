package helper;

import android.app.Dialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

/**
 * Styling applied to a dialog after it has been shown: the buttons take the theme's primary
 * colour and web links in the message become clickable. A null dialog (for example a one-time
 * message that was skipped) is ignored.
 */
public final class DialogUtils {

    private DialogUtils() {}

    /** Tints the dialog's buttons with the theme's colorPrimary. */
    public static void applyStyle(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        Context context = dialog.getContext();
        TypedValue value = new TypedValue();
        // With references resolved, value.data holds the colour itself. Without colorPrimary in
        // the theme, the buttons keep their default colours.
        if (!context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true)) {
            return;
        }
        // These are the positive, negative and neutral buttons. A dialog that lacks one gets null
        // from findViewById, and that button is skipped.
        int[] buttonIds = {android.R.id.button1, android.R.id.button2, android.R.id.button3};
        for (int buttonId : buttonIds) {
            Button button = dialog.findViewById(buttonId);
            if (button != null) {
                button.setTextColor(value.data);
            }
        }
    }

    /** Makes web addresses in the dialog's message clickable. */
    public static void applyTextStyle(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        TextView messageView = dialog.findViewById(android.R.id.message);
        if (messageView != null) {
            // Only web URLs are linked. The movement method is what makes taps on the link spans
            // open them; without it the links show but do nothing.
            Linkify.addLinks(messageView, Linkify.WEB_URLS);
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /** Both styles at once. */
    public static void style(Dialog dialog) {
        applyStyle(dialog);
        applyTextStyle(dialog);
    }
}
