package helper.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import app.base.core.util.Logger;

import java.lang.reflect.Field;

/**
 * Geometry of a toolbar's parts.
 */
public final class ToolbarUtils {
    private static final String TAG = ToolbarUtils.class.getSimpleName();

    private ToolbarUtils() {
    }

    /**
     * {width, start margin} of the toolbar's navigation button in pixels, or null when the
     * toolbar has no laid-out navigation button.
     */
    public static int[] getNavigationButtonBounds(Toolbar toolbar) {
        if (toolbar == null) {
            return null;
        }
        try {
            // The button is private to Toolbar.
            Field field = Toolbar.class.getDeclaredField("mNavButtonView");
            field.setAccessible(true);
            View button = (View) field.get(toolbar);
            // A width of 0 means the button is not laid out yet, and callers get null rather than
            // empty bounds.
            if (button == null || button.getWidth() == 0) {
                return null;
            }
            int startMargin = 0;
            ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                // The start margin follows layout direction, so it is the right margin in RTL.
                startMargin = ((ViewGroup.MarginLayoutParams) layoutParams).getMarginStart();
            }
            // For example, a 56px button with an 8px start margin gives {56, 8}.
            return new int[] {button.getWidth(), startMargin};
        } catch (Exception e) {
            Logger.error(TAG, e);
            return null;
        }
    }
}
