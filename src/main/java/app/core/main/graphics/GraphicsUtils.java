package app.core.main.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

/**
 * Bitmap and title helpers of the clone-settings screen.
 */
public final class GraphicsUtils {
    private GraphicsUtils() {
    }

    /**
     * The drawable as a bitmap of its intrinsic size (48 px square when it has none); null for
     * null.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A BitmapDrawable's own bitmap is returned as is, not copied, so recycling or drawing
        // into the result also changes the drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no intrinsic size (a ColorDrawable reports -1) is drawn at 48 x 48 px.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 48;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 48;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds stay set on the drawable after this call.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The bitmap with an outline of the given colour and width around its visible shape. The
     * result is larger by widthPx on each side.
     */
    public static Bitmap addBorder(Bitmap bitmap, int argbColor, int widthPx) {
        // A negative width is treated as 0: the result has the icon's size and no outline.
        int border = Math.max(0, widthPx);
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth() + 2 * border, bitmap.getHeight() + 2 * border,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        if (border > 0) {
            // The shape, filled with the border colour, is stamped around the centre; the icon
            // drawn on top leaves the outline visible.
            Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // The stamps are forced opaque so that their overlap does not build up; the colour's
            // own alpha is applied once, to the whole outline, further down.
            outlinePaint.setColorFilter(new PorterDuffColorFilter(argbColor | 0xFF000000, PorterDuff.Mode.SRC_IN));
            Bitmap outline = Bitmap.createBitmap(result.getWidth(), result.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas outlineCanvas = new Canvas(outline);
            // Twelve stamps 30 degrees apart. With a border of 4, the 0 degree stamp sits 4 px
            // right and the 90 degree stamp 4 px down; every offset stays within the added margin.
            for (int angle = 0; angle < 360; angle += 30) {
                double radians = Math.toRadians(angle);
                float dx = (float) (Math.cos(radians) * border);
                float dy = (float) (Math.sin(radians) * border);
                outlineCanvas.drawBitmap(bitmap, border + dx, border + dy, outlinePaint);
            }
            Paint alphaPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            alphaPaint.setAlpha(argbColor >>> 24);
            canvas.drawBitmap(outline, 0, 0, alphaPaint);
            outline.recycle();
        }
        // The icon is drawn last, offset by the border, so it covers the inside of the outline.
        // For a 48 px icon with a 3 px border, the result is 54 px and the icon starts at 3.
        canvas.drawBitmap(bitmap, border, border, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * "• title", followed on the next line by the details (if any) in smaller, grey text.
     */
    public static CharSequence formatTitle(String title, Context context, CharSequence details) {
        SpannableStringBuilder builder = new SpannableStringBuilder("\u2022 ");
        builder.append(title);
        // Null or empty details give just "• title", with no newline.
        if (!TextUtils.isEmpty(details)) {
            builder.append("\n");
            // The spans start after the newline, so the title keeps its normal size and colour.
            int start = builder.length();
            builder.append(details);
            builder.setSpan(new RelativeSizeSpan(0.85f), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(0xFF757575), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
