package io.github.mthli.knife;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BulletSpan;
import android.text.style.QuoteSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the Knife rich-text editor library (not served), with the members under the
 * names HtmlEditorActivity calls: bold, italic and underline on the selected
 * characters; bullet and quote on the selected paragraphs; links; clearing formats; undo and redo;
 * loading and returning HTML.
 *
 * <p>History: each text change (seen through the TextWatcher callbacks) and each format change
 * records the state before it; undo and redo move between the recorded states.
 */
public class KnifeText extends AppCompatEditText implements TextWatcher {
    public static final int FORMAT_BOLD = 1;
    public static final int FORMAT_ITALIC = 2;
    public static final int FORMAT_UNDERLINED = 3;
    public static final int FORMAT_BULLET = 5;
    public static final int FORMAT_QUOTE = 6;

    private static final int HISTORY_SIZE = 100;

    private final Deque<SpannableStringBuilder> undoStack = new ArrayDeque<>();
    private final Deque<SpannableStringBuilder> redoStack = new ArrayDeque<>();
    private SpannableStringBuilder inputBefore;
    /** Set while the editor replaces its own text (undo, redo, loading), which is not recorded. */
    private boolean restoring;

    public KnifeText(Context context) {
        super(context);
        addTextChangedListener(this);
    }

    public KnifeText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(this);
    }

    // ---- HTML ----

    /** Returns the text as HTML. */
    public String toHtml() {
        Editable text = getText();
        // Knife writes and reads HTML with its own parser; this stub uses android.text.Html, so
        // the markup can differ.
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.toHtml(text, Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL);
        }
        return Html.toHtml(text);
    }

    /** Replaces the text with the given HTML and starts a new history. */
    public void fromHtml(String html) {
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= 24) {
            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
        } else {
            spanned = Html.fromHtml(html);
        }
        // fromHtml ends block elements with a line break; the editor should not end with one.
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        int end = builder.length();
        while (end > 0 && builder.charAt(end - 1) == '\n') {
            end--;
        }
        builder.delete(end, builder.length());
        restoring = true;
        try {
            setText(builder);
        } finally {
            restoring = false;
        }
        undoStack.clear();
        redoStack.clear();
    }

    // ---- formats ----

    /** Whether the whole selection (or the character before the cursor) has the format. */
    public boolean contains(int format) {
        switch (format) {
            case FORMAT_BOLD:
            case FORMAT_ITALIC:
            case FORMAT_UNDERLINED:
                return containsCharacterFormat(format);
            case FORMAT_BULLET:
            case FORMAT_QUOTE:
                return containsParagraphFormat(format);
            // Knife also answers for strikethrough and links; this stub gives false for them.
            default:
                return false;
        }
    }

    /** Bold on (true) or off (false) for the selection. */
    public void bold(boolean valid) {
        setCharacterFormat(FORMAT_BOLD, valid);
    }

    /** Italic on or off for the selection. */
    public void italic(boolean valid) {
        setCharacterFormat(FORMAT_ITALIC, valid);
    }

    /** Underline on or off for the selection. */
    public void underline(boolean valid) {
        setCharacterFormat(FORMAT_UNDERLINED, valid);
    }

    /** Bullets on or off for the paragraphs the selection touches. */
    public void bullet(boolean valid) {
        setParagraphFormat(FORMAT_BULLET, valid);
    }

    /** Quote on or off for the paragraphs the selection touches. */
    public void quote(boolean valid) {
        setParagraphFormat(FORMAT_QUOTE, valid);
    }

    /** Links the characters from start to end to url, replacing any link there. */
    public void link(String url, int start, int end) {
        // A null or blank url still sets a link here, where Knife removes the link instead.
        int from = Math.max(0, Math.min(start, end));
        int to = Math.min(getText().length(), Math.max(start, end));
        if (from >= to) {
            return;
        }
        recordHistory();
        Editable text = getText();
        removeSpans(text, URLSpan.class, from, to, -1);
        text.setSpan(new URLSpan(url), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Removes every format from the selection, or from the whole text when nothing is selected. */
    public void clearFormats() {
        // Knife clears formats from the whole text whatever is selected; this stub keeps those
        // outside a selection.
        Editable text = getText();
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start < 0 || start == end) {
            start = 0;
            end = text.length();
        }
        int from = Math.min(start, end);
        int to = Math.max(start, end);
        recordHistory();
        removeSpans(text, StyleSpan.class, from, to, Typeface.BOLD);
        removeSpans(text, StyleSpan.class, from, to, Typeface.ITALIC);
        removeSpans(text, UnderlineSpan.class, from, to, -1);
        removeSpans(text, URLSpan.class, from, to, -1);
        removeSpans(text, BulletSpan.class, paragraphStart(text, from), paragraphRangeEnd(text, to), -1);
        removeSpans(text, QuoteSpan.class, paragraphStart(text, from), paragraphRangeEnd(text, to), -1);
    }

    // ---- history ----

    /** Undo: back to the state before the last recorded change. */
    public void undo() {
        if (undoStack.isEmpty()) {
            return;
        }
        redoStack.push(new SpannableStringBuilder(getText()));
        restore(undoStack.pop());
    }

    /** Redo: forward to the state the last undo left. */
    public void redo() {
        if (redoStack.isEmpty()) {
            return;
        }
        undoStack.push(new SpannableStringBuilder(getText()));
        restore(redoStack.pop());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!restoring) {
            inputBefore = new SpannableStringBuilder(s);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Records the state taken in beforeTextChanged when the editor's own text has really changed.
     * The callbacks may also be run by hand (the clear button does so after clearFormats(), which has already
     * recorded its change); then the editor's text is unchanged and nothing more is recorded.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (restoring || inputBefore == null) {
            return;
        }
        if (!TextUtils.equals(inputBefore.toString(), getText().toString())) {
            pushUndo(inputBefore);
            redoStack.clear();
        }
        inputBefore = null;
    }

    /**
     * Format changes are recorded here too; Knife's history records only changes to the plain
     * text.
     */
    private void recordHistory() {
        pushUndo(new SpannableStringBuilder(getText()));
        redoStack.clear();
    }

    private void pushUndo(SpannableStringBuilder state) {
        undoStack.push(state);
        while (undoStack.size() > HISTORY_SIZE) {
            undoStack.removeLast();
        }
    }

    private void restore(SpannableStringBuilder state) {
        restoring = true;
        try {
            setText(state);
            setSelection(state.length());
        } finally {
            restoring = false;
        }
    }

    // ---- character formats ----

    private boolean containsCharacterFormat(int format) {
        Editable text = getText();
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start < 0) {
            return false;
        }
        int from = Math.min(start, end);
        int to = Math.max(start, end);
        if (from == to) {
            // At the cursor the character before it decides.
            if (from == 0) {
                return false;
            }
            from--;
        }
        for (int i = from; i < to; i++) {
            if (!hasCharacterFormat(text, i, format)) {
                return false;
            }
        }
        return true;
    }

    private boolean hasCharacterFormat(Editable text, int index, int format) {
        for (Object span : text.getSpans(index, index + 1, Object.class)) {
            if (matchesCharacterFormat(text, span, format)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesCharacterFormat(Spanned text, Object span, int format) {
        if ((text.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0) {
            return false;
        }
        switch (format) {
            case FORMAT_BOLD:
                return span instanceof StyleSpan && ((StyleSpan) span).getStyle() == Typeface.BOLD;
            case FORMAT_ITALIC:
                return span instanceof StyleSpan && ((StyleSpan) span).getStyle() == Typeface.ITALIC;
            case FORMAT_UNDERLINED:
                return span.getClass() == UnderlineSpan.class;
            default:
                return false;
        }
    }

    private void setCharacterFormat(int format, boolean valid) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start < 0 || start == end) {
            return;
        }
        int from = Math.min(start, end);
        int to = Math.max(start, end);
        recordHistory();
        Editable text = getText();
        Class<?> type = format == FORMAT_UNDERLINED ? UnderlineSpan.class : StyleSpan.class;
        int style = format == FORMAT_BOLD ? Typeface.BOLD : format == FORMAT_ITALIC ? Typeface.ITALIC : -1;
        removeSpans(text, type, from, to, style);
        if (valid) {
            text.setSpan(newCharacterSpan(format), from, to, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
    }

    private static Object newCharacterSpan(int format) {
        switch (format) {
            case FORMAT_BOLD:
                return new StyleSpan(Typeface.BOLD);
            case FORMAT_ITALIC:
                return new StyleSpan(Typeface.ITALIC);
            default:
                return new UnderlineSpan();
        }
    }

    // ---- paragraph formats ----

    private boolean containsParagraphFormat(int format) {
        Editable text = getText();
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start < 0) {
            return false;
        }
        Class<?> type = format == FORMAT_BULLET ? BulletSpan.class : QuoteSpan.class;
        int paragraph = paragraphStart(text, Math.min(start, end));
        int last = Math.max(start, end);
        while (true) {
            int paragraphEnd = paragraphEnd(text, paragraph);
            if (text.getSpans(paragraph, paragraphEnd, type).length == 0) {
                return false;
            }
            if (paragraphEnd >= last || paragraphEnd >= text.length()) {
                return true;
            }
            paragraph = paragraphEnd + 1;
        }
    }

    private void setParagraphFormat(int format, boolean valid) {
        Editable text = getText();
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start < 0) {
            return;
        }
        Class<?> type = format == FORMAT_BULLET ? BulletSpan.class : QuoteSpan.class;
        int from = paragraphStart(text, Math.min(start, end));
        int to = paragraphRangeEnd(text, Math.max(start, end));
        recordHistory();
        removeSpans(text, type, from, to, -1);
        if (valid) {
            // One span per paragraph, so each gets its own bullet or quote bar. SPAN_PARAGRAPH
            // keeps the span on whole paragraphs while the text is edited, and is what
            // Html.toHtml needs to write a bullet as a list item.
            int paragraph = from;
            do {
                int paragraphEnd = paragraphRangeEnd(text, paragraph);
                // Platform spans with their default look; Knife draws bullets and quotes with its
                // own spans styled from the view's attributes.
                Object span = format == FORMAT_BULLET ? new BulletSpan() : new QuoteSpan();
                text.setSpan(span, paragraph, paragraphEnd, Spanned.SPAN_PARAGRAPH);
                paragraph = paragraphEnd;
            } while (paragraph < to);
        }
    }

    private static int paragraphStart(CharSequence text, int index) {
        int i = Math.min(index, text.length());
        while (i > 0 && text.charAt(i - 1) != '\n') {
            i--;
        }
        return i;
    }

    /** The end of the paragraph at index with its line break, or the text length. */
    private static int paragraphRangeEnd(CharSequence text, int index) {
        int end = paragraphEnd(text, index);
        return end < text.length() ? end + 1 : end;
    }

    /** The index of the line break ending the paragraph at index, or the text length. */
    private static int paragraphEnd(CharSequence text, int index) {
        int i = Math.max(index, 0);
        while (i < text.length() && text.charAt(i) != '\n') {
            i++;
        }
        return i;
    }

    // ---- spans ----

    /**
     * Removes the spans of the given type (for StyleSpan, of the given style; -1 for any) from
     * from..to; the parts of a span outside that range stay, as spans of their own.
     */
    private static void removeSpans(Editable text, Class<?> type, int from, int to, int style) {
        for (Object span : text.getSpans(from, to, type)) {
            if (type == UnderlineSpan.class && span.getClass() != UnderlineSpan.class) {
                continue;
            }
            if (style != -1 && ((StyleSpan) span).getStyle() != style) {
                continue;
            }
            int flags = text.getSpanFlags(span);
            if ((flags & Spanned.SPAN_COMPOSING) != 0) {
                continue;
            }
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            if (spanEnd <= from && spanStart < from || spanStart >= to && spanEnd > to) {
                // Only touches the range.
                continue;
            }
            text.removeSpan(span);
            if (spanStart < from) {
                // A paragraph span keeps its flags; the part before the range of a character span
                // no longer grows with text typed at its end.
                boolean paragraph = (flags & Spanned.SPAN_PARAGRAPH) == Spanned.SPAN_PARAGRAPH;
                text.setSpan(copyOf(span), spanStart, from, paragraph ? flags : Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (spanEnd > to) {
                text.setSpan(copyOf(span), to, spanEnd, flags);
            }
        }
    }

    private static Object copyOf(Object span) {
        if (span instanceof StyleSpan) {
            return new StyleSpan(((StyleSpan) span).getStyle());
        } else if (span instanceof URLSpan) {
            return new URLSpan(((URLSpan) span).getURL());
        } else if (span instanceof BulletSpan) {
            return new BulletSpan();
        } else if (span instanceof QuoteSpan) {
            return new QuoteSpan();
        }
        return new UnderlineSpan();
    }
}
