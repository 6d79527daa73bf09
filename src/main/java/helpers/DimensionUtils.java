package helpers;

import android.view.View;

/**
 * View helpers for the master lists.
 */
public final class DimensionUtils {
    /** Alpha of a secondary (dimmed) control, the platform's secondary-icon alpha. */
    private static final float DIMMED_ALPHA = 0.54f;

    private DimensionUtils() {
    }

    /**
     * Shows the view at full strength for level 0 and dimmed for any other level. Only the alpha
     * changes; visibility is left to the caller.
     */
    public static void setViewAlpha(View view, int level) {
        if (view != null) {
            // Any non-zero level, negatives included, gives 0.54: level 2 shows at 54%.
            view.setAlpha(level == 0 ? 1f : DIMMED_ALPHA);
        }
    }
}
