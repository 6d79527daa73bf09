package helper.widget;

import android.view.View;

import com.google.android.material.tabs.TabLayout;

/**
 * Access to a tab's own view.
 */
public final class TabLayoutUtils {
    private TabLayoutUtils() {
    }

    /**
     * The view that shows the tab, or null for a null tab.
     */
    public static View getTabView(TabLayout.Tab tab) {
        // Only a null tab is checked; the view comes from the tab's own field.
        return tab != null ? tab.view : null;
    }
}
