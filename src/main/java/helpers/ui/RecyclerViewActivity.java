package helpers.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.shared.core.activity.BaseActivity;

/**
 * A tool screen showing a list under the toolbar, with optional fixed header views between them.
 */
public class RecyclerViewActivity extends BaseActivity {
    public LinearLayoutManager getLayoutManager() {
        return (LinearLayoutManager) getRecyclerView().getLayoutManager();
    }

    /**
     * Adds a view above the list (below the toolbar and earlier headers); it does not scroll with
     * the list.
     */
    public void addHeaderView(View view) {
        LinearLayout scaffold = getScaffold();
        // Inserting at the list's own index puts each header just above the list, so headers stack
        // in the order they are added. If the list is not a direct child of the scaffold, the
        // index is -1 and the view is appended at the end.
        int index = scaffold.indexOfChild(getRecyclerView());
        scaffold.addView(view, index, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
