package helper;

import android.content.Context;

import common.UiUtils;

/**
 * Density conversion for the main screen and the tool screens; see {@link UiUtils#dpToPx}.
 */
public final class DimenUtils {
    private DimenUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        return UiUtils.dpToPx(context, dp);
    }
}
