package helper;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * HTML text for dialogs.
 */
public final class HtmlUtils {
    private HtmlUtils() {
    }

    /**
     * Renders HTML as styled text, without the trailing blank lines that block tags leave behind.
     * Text that already carries styling (a string resource with tags) is kept as it is.
     */
    @SuppressWarnings("deprecation")
    public static CharSequence fromHtml(CharSequence html) {
        // Null gives an empty string, never null.
        if (html == null) {
            return "";
        }
        CharSequence text;
        // Parsing toString() of styled text would lose its spans. A Spanned without any span is
        // still parsed as HTML.
        if (html instanceof Spanned && ((Spanned) html).getSpans(0, html.length(), Object.class).length > 0) {
            text = html;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Legacy mode matches the pre-N output, so the text looks the same on every level.
            text = Html.fromHtml(html.toString(), Html.FROM_HTML_MODE_LEGACY);
        } else {
            text = Html.fromHtml(html.toString());
        }
        int end = text.length();
        // Trailing whitespace is trimmed, for example the newlines a closing </p> leaves. Leading
        // whitespace is kept.
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(0, end);
    }
}
