package app.shared.core.activity;

import android.view.View;

import com.ralralor.appclones.activity.MainActivity;

/**
 * The toolbar's folder button: shows or hides the Original APKs tab.
 */
public class FolderClickListener implements View.OnClickListener {
    private final MainActivity activity;

    public FolderClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The flag is flipped before the menu update, so the menu shows the new state.
        activity.setOriginalApksTabEnabled(!activity.isOriginalApksTabEnabled());
        activity.updateOriginalTabsMenu(false);
    }
}
