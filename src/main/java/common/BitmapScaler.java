package common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.Nullable;

/**
 * Scales bitmaps.
 */
public final class BitmapScaler {
    private BitmapScaler() {
    }

    /**
     * A width × height copy of the bitmap, drawn with the paint (a filtering paint when null);
     * null stays null.
     */
    public static Bitmap scale(Bitmap bitmap, int width, int height, @Nullable Paint paint) {
        if (bitmap == null) {
            return null;
        }
        // Always a new ARGB_8888 bitmap. The source is left untouched, and its aspect ratio is not
        // kept.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint drawPaint = paint != null ? paint : new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        // A null source rectangle draws the whole bitmap, stretched into the target rectangle.
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), drawPaint);
        return result;
    }
}
