package helpers;

import android.content.Context;
import android.text.TextUtils;

/**
 * Formats a styled string resource without losing its styling (String.format would drop it).
 */
public final class TextFormatter {
    private TextFormatter() {
    }

    /**
     * The string's "%1$s" or "%s" placeholder replaced by arg.
     */
    public static CharSequence format(Context context, int resId, String arg) {
        CharSequence text = context.getText(resId);
        String value = arg != null ? arg : "";
        // Works on the styled text, so spans survive. Both placeholder forms are replaced by the
        // same value, and a null arg becomes empty text.
        return TextUtils.replace(text, new String[] {"%1$s", "%s"}, new CharSequence[] {value, value});
    }
}
