/*
 * Turns a list of root nodes into two parallel lists, rows and depths, that the RecyclerView reads
 * by position. The constructor and refresh rebuild both lists by a depth-first walk that descends
 * only into expanded nodes. Each row's view type is the layout id taken from its node's content,
 * which both inflates the row and picks the ItemAdapter that wraps and binds it. Binding runs that
 * ItemAdapter first, then the shared listener, which also receives the row's depth and its clicks.
 */
package tree.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a tree as a flat list: every root, and depth first the children of each expanded node.
 * A row's view type is its content's layout id ({@link TreeItem}), made by the
 * {@link ItemAdapter} of that layout.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TreeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Fills rows and handles their clicks. */
    public interface Listener {

        void onBind(RecyclerView.ViewHolder holder, TreeNode node, int depth);

        void onClick(View view, TreeNode node);

        boolean onLongClick(View view, TreeNode node);
    }

    public Listener listener;

    private final List<ItemAdapter> itemAdapters;
    // Entry i of rows and entry i of depths describe the same row; both lists always grow and
    // clear together.
    private final List<TreeNode> rows = new ArrayList<>();
    private final List<Integer> depths = new ArrayList<>();

    public TreeAdapter(List<TreeNode> roots, List<ItemAdapter> itemAdapters) {
        // Copied, so later changes to the caller's list do not change adapter lookup.
        this.itemAdapters = new ArrayList<>(itemAdapters);
        flatten(roots);
    }

    /** Rebuilds the rows from the roots (after expanding or collapsing) and redraws. */
    public void refresh(List<TreeNode> roots) {
        flatten(roots);
        // The whole list is rebuilt, so all rows are redrawn rather than single changes.
        notifyDataSetChanged();
    }

    private void flatten(List<TreeNode> roots) {
        rows.clear();
        depths.clear();
        addRows(roots, 0);
    }

    private void addRows(List<TreeNode> nodes, int depth) {
        if (nodes == null) {
            return;
        }
        for (TreeNode node : nodes) {
            rows.add(node);
            depths.add(depth);
            // A collapsed node hides its whole subtree, whatever its children's own flags: root A
            // (expanded) with child B (collapsed) holding C gives rows A at depth 0 and B at depth
            // 1 only.
            if (node.expanded) {
                addRows(node.children, depth + 1);
            }
        }
    }

    // With several adapters for one layout the first in the list wins; a layout with none fails
    // when its row is created or bound.
    private ItemAdapter findItemAdapter(int layoutResId) {
        for (ItemAdapter itemAdapter : itemAdapters) {
            if (itemAdapter.getLayoutResId() == layoutResId) {
                return itemAdapter;
            }
        }
        throw new IllegalStateException("No item adapter for layout 0x" + Integer.toHexString(layoutResId));
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A node's content must be a TreeItem, or this cast throws.
        return ((TreeItem) rows.get(position).content).getLayoutResId();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type is the layout id itself, so it is inflated directly.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return findItemAdapter(viewType).onCreateViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final TreeNode node = rows.get(position);
        int depth = depths.get(position);

        findItemAdapter(holder.getItemViewType()).onBindViewHolder(holder, node);
        if (listener != null) {
            listener.onBind(holder, node, depth);
        }

        // Click handlers are set again on every bind because holders are recycled for other nodes;
        // the listener is read at click time, so one set later still takes effect.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v, node);
            }
        });
        // Without a listener the long click returns false and is not consumed.
        holder.itemView.setOnLongClickListener(v -> listener != null && listener.onLongClick(v, node));
    }
}
