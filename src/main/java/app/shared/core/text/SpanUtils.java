package app.shared.core.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import androidx.core.content.ContextCompat;

import java.util.Map;

/**
 * Pictures inside text.
 */
public final class SpanUtils {
    /** Stands for the picture in the text. */
    private static final String OBJECT_CHAR = "\uFFFC";

    private SpanUtils() {
    }

    /**
     * Replaces each placeholder (a key of drawableByTag, such as "{{PREVIEW_HOSTS_BLOCKER}}") with
     * its drawable, scaled down to fit a dialog's width. The rest of the text keeps its styling.
     */
    public static CharSequence replaceImageTags(Context context, CharSequence text, Map<String, Integer> drawableByTag) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        float density = context.getResources().getDisplayMetrics().density;
        // Leaves 96dp for the dialog's edges. Example: 1080px wide at density 3 gives 1080 - 288 =
        // 792. The floor of 1 keeps the width positive on narrow screens.
        int maxWidth = Math.max(1, context.getResources().getDisplayMetrics().widthPixels - Math.round(96 * density));
        for (Map.Entry<String, Integer> entry : drawableByTag.entrySet()) {
            String tag = entry.getKey();
            int index = TextUtils.indexOf(builder, tag);
            while (index >= 0) {
                Drawable drawable = ContextCompat.getDrawable(context, entry.getValue());
                if (drawable == null) {
                    throw new IllegalArgumentException("No drawable for " + tag);
                }
                int width = drawable.getIntrinsicWidth();
                int height = drawable.getIntrinsicHeight();
                // A drawable without an intrinsic size gets the full width and half of it as
                // height.
                if (width <= 0 || height <= 0) {
                    width = maxWidth;
                    height = maxWidth / 2;
                } else if (width > maxWidth) {
                    // The aspect ratio is kept. Example: 1200x600 with maxWidth 792 becomes
                    // 792x396.
                    height = Math.round(height * (maxWidth / (float) width));
                    width = maxWidth;
                }
                drawable.setBounds(0, 0, width, height);
                // The tag collapses to one character, so the span covers exactly index to index +
                // 1.
                builder.replace(index, index + tag.length(), OBJECT_CHAR);
                builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), index, index + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes after the inserted character, and that character cannot match
                // the tag, so the loop ends.
                index = TextUtils.indexOf(builder, tag, index + 1);
            }
        }
        return builder;
    }

    /**
     * The bitmap as text (over the given text, or over one placeholder character when it is
     * empty); verticalAlignment is an ImageSpan alignment (0 bottom, 1 baseline).
     */
    public static CharSequence imageSpan(String text, Context context, Bitmap bitmap, int verticalAlignment) {
        // A span needs at least one character to cover, so empty text is replaced by one
        // placeholder character.
        String spanText = TextUtils.isEmpty(text) ? OBJECT_CHAR : text;
        SpannableString spannable = new SpannableString(spanText);
        spannable.setSpan(new ImageSpan(context, bitmap, verticalAlignment), 0, spanText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
