package common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

/**
 * Density and screen helpers.
 */
public final class UiUtils {
    private UiUtils() {
    }

    /**
     * dp to pixels, rounded (24 dp at density 2 is 48 px).
     */
    public static int dpToPx(Context context, float dp) {
        // Rounded rather than truncated: 1 dp at density 1.5 gives 2 px, not 1.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The same padding of dp on all four sides.
     */
    public static void setPaddingDp(View view, int dp) {
        int px = dpToPx(view.getContext(), dp);
        view.setPadding(px, px, px, px);
    }

    public static boolean isRtl(Context context) {
        // Configuration.getLayoutDirection exists from API 17.
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * The size of the activity's window area in pixels.
     */
    @SuppressWarnings("deprecation")
    public static Point getDisplaySize(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 the current window metrics replace the deprecated Display.getSize.
            Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
            return new Point(bounds.width(), bounds.height());
        }
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}
