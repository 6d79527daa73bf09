package tree.view.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Makes the rows of one layout for {@link TreeAdapter}: the adapter whose
 * {@link #getLayoutResId()} equals a node's {@link TreeItem#getLayoutResId()} creates and binds
 * that node's row.
 */
public abstract class ItemAdapter {

    /**
     * This is also the row's view type and the layout inflated for it. It should be unique among
     * one TreeAdapter's item adapters, because the first match is used.
     */
    public abstract int getLayoutResId();

    /** Wraps a row inflated from {@link #getLayoutResId()}. */
    public abstract RecyclerView.ViewHolder onCreateViewHolder(View itemView);

    /**
     * Fills a row for a node. The default leaves the row as it is; the adapter's listener
     * ({@link TreeAdapter.Listener#onBind}) is called after this in any case.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder holder, TreeNode<?> node) {
        // Rows whose filling lives in the listener need nothing here.
    }

    /**
     * A plain holder for rows that keep no fields of their own.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
