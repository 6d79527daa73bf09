package app.shared.core.activity;

import androidx.viewpager.widget.ViewPager;

import com.ralralor.appclones.activity.MainActivity;

/**
 * Keeps the main screen's menu and title in step with the selected tab.
 */
public class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    private final MainActivity activity;

    public PageChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        activity.updateMenuItems();
        activity.updateActionBarTitle();
    }
}
