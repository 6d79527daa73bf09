/*
 * Forwards a support action mode's callbacks to an ActionModeHelper. Creating the mode asks the
 * helper to fill the menu, and item clicks go to its click hooks. Ending the mode runs the
 * helper's destroy hook, then resets its state and redraws the list.
 */
package helpers;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

/**
 * Connects a support action mode to an {@link ActionModeHelper}, and resets the helper's state
 * when the mode ends.
 */
public class ActionModeCallback implements ActionMode.Callback {
    private final ActionModeHelper<?> helper;

    public ActionModeCallback(ActionModeHelper<?> helper) {
        this.helper = helper;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return helper.onCreateActionMode(mode.getMenuInflater(), menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework the menu was not changed, so nothing is refreshed here.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return helper.onActionItemClicked(item);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        helper.onActionModeDestroyed();
        // The state is cleared after the hook, so onActionModeDestroyed still sees the mode and
        // the selection; isActive reports false afterwards.
        helper.actionMode = null;
        helper.initialItem = null;
        helper.selectedItems.clear();
        if (helper.adapter != null) {
            helper.adapter.notifyDataSetChanged();
        }
    }
}
