package helpers;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.ralralor.appclones.R;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Multi-select state of a list in contextual action mode (see {@link ActionModeCallback}). The
 * list fragment sets activity, adapter and actionMode when it starts the mode.
 *
 * <p>Subclasses override the hooks they need. Several hooks have two or three names that call one
 * another ({@code onCreateActionMode → onCreateMenu}, {@code onActionItemClicked →
 * onMenuItemClicked → onMenuItemClick}); overriding any one of them works.
 */
public abstract class ActionModeHelper<T> {
    /**
     * Insertion-ordered and free of duplicates by equals(): iteration and the single-item subtitle
     * follow the order of selection.
     */
    public final Set<T> selectedItems = new LinkedHashSet<>();
    /** The row whose long press started the mode, until the click that follows it. */
    public T initialItem;
    public ActionMode actionMode;
    public AppCompatActivity activity;
    public ArrayAdapter<T> adapter;

    public boolean isActive() {
        return actionMode != null;
    }

    /**
     * Goes through isSelectable, so overriding that one method covers both.
     */
    public boolean canSelect(T item) {
        return isSelectable(item);
    }

    /**
     * Shows "<n> selected" as the mode's title, then reports the selection change.
     */
    public void updateTitle() {
        if (actionMode != null) {
            int count = selectedItems.size();
            // Without an activity, the title is the bare count, such as "3".
            actionMode.setTitle(activity != null
                    ? activity.getString(R.string.action_mode_selected_count, count)
                    : String.valueOf(count));
        }
        // Runs even without an active mode.
        onSelectionChanged();
    }

    /**
     * Names the selected item in the subtitle while exactly one is selected.
     */
    public void updateSubtitle() {
        if (actionMode != null) {
            // The subtitle is the item's toString(); with 0 or 2+ items it is cleared.
            actionMode.setSubtitle(selectedItems.size() == 1 ? String.valueOf(selectedItems.iterator().next()) : null);
        }
    }

    /**
     * Ends the action mode (the callback then clears the selection).
     */
    public void finish() {
        if (actionMode != null) {
            // Finishing calls ActionModeCallback.onDestroyActionMode, which clears the selection
            // and actionMode.
            actionMode.finish();
        }
    }

    public void finishActionMode() {
        finish();
    }

    /**
     * Adds every selectable item of the adapter to the selection.
     */
    public void selectAll() {
        if (adapter != null) {
            // Already selected items stay single, null items are skipped, and no action mode is
            // started here.
            for (int i = 0; i < adapter.getCount(); i++) {
                T item = adapter.getItem(i);
                if (item != null && isSelectable(item)) {
                    selectedItems.add(item);
                }
            }
        }
        updateTitle();
        updateSubtitle();
    }

    /**
     * Deselects everything, which ends the action mode.
     */
    public void clearSelection() {
        // Cleared before finishing, so onActionModeDestroyed sees an empty selection in this path.
        // With a mode active, the callback redraws the list instead of onSelectionChanged.
        selectedItems.clear();
        if (actionMode != null) {
            finish();
        } else {
            onSelectionChanged();
        }
    }

    // ---- hooks

    public boolean isSelectable(Object item) {
        return true;
    }

    /**
     * Called after every change of the selection; by default the list is redrawn.
     */
    public void onSelectionChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called when the action mode ends, before the selection is cleared. Nothing to do by default.
     */
    public void onActionModeDestroyed() {
    }

    public boolean onCreateActionMode(MenuInflater inflater, Menu menu) {
        return onCreateMenu(inflater, menu);
    }

    /**
     * Fills the mode's menu; returning false (the default) cancels the mode.
     */
    public boolean onCreateMenu(MenuInflater inflater, Menu menu) {
        return false;
    }

    public boolean onActionItemClicked(MenuItem item) {
        return onMenuItemClicked(item);
    }

    public boolean onMenuItemClicked(MenuItem item) {
        return onMenuItemClick(item);
    }

    /**
     * Handles a menu item of the mode; false (the default) when not handled.
     */
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }
}
