package app.base.core.control;

import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralralor.appclones.R;
import com.ralralor.appclones.activity.LayoutInspectorActivity;
import com.ralralor.appclones.activity.LayoutInspectorActivity.InspectorAdapter.InspectorViewHolder;
import com.ralralor.appclones.activity.LayoutInspectorActivity.ViewNode;

import common.UiUtils;
import tree.view.adapter.TreeAdapter;
import tree.view.adapter.TreeNode;

/**
 * Fills the layout inspector's rows and handles their clicks. A row shows the view's class, id
 * and text, indented by its depth, dimmed while the view is hidden or disabled and highlighted
 * while it matches the search. Clicking a view with children opens or closes it (kept in
 * expandedHashes so a reload keeps it); clicking a leaf, long-clicking or tapping the icon opens
 * the view's action menu.
 */
@SuppressWarnings("rawtypes")
public class InspectorClickHandler implements TreeAdapter.Listener {
    public final LayoutInspectorActivity activity;

    public InspectorClickHandler(LayoutInspectorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBind(RecyclerView.ViewHolder holder, TreeNode node, int depth) {
        final ViewNode viewNode = (ViewNode) node.content;
        InspectorViewHolder row = (InspectorViewHolder) holder;
        View itemView = row.itemView;

        // The row's own start padding is kept in its tag, and the indent is added to it.
        if (!(itemView.getTag() instanceof Integer)) {
            itemView.setTag(itemView.getPaddingLeft());
        }
        // Example: base 8px, depth 2, density 2 (16dp = 32px) gives 8 + 2 * 32 = 72px.
        int indent = (Integer) itemView.getTag() + depth * UiUtils.dpToPx(activity, 16.0F);
        itemView.setPadding(indent, itemView.getPaddingTop(), itemView.getPaddingRight(), itemView.getPaddingBottom());

        if (row.title != null) {
            String className = viewNode.className;
            // "android.widget.TextView" shows as "TextView". A name with no dot gives index -1 + 1
            // = 0 and is shown whole.
            row.title.setText(className.substring(className.lastIndexOf('.') + 1));
        }
        if (row.subtitle != null) {
            row.subtitle.setText(viewNode.id);
            row.subtitle.setVisibility(TextUtils.isEmpty(viewNode.id) ? View.GONE : View.VISIBLE);
        }
        if (row.description != null) {
            row.description.setText(viewNode.text);
            row.description.setVisibility(TextUtils.isEmpty(viewNode.text) ? View.GONE : View.VISIBLE);
        }
        if (row.icon != null) {
            // visible is a Boolean. Only an explicit false shows the crossed eye; null counts as
            // visible.
            row.icon.setImageResource(Boolean.FALSE.equals(viewNode.visible)
                    ? R.drawable.ic_eye_off_outline : R.drawable.ic_eye_outline);
            row.icon.setOnClickListener(v -> LayoutInspectorActivity.showNodeMenu(activity, v, viewNode));
        }
        bindExpander(row.expander, viewNode.hasChildren, node.expanded);
        // A line above each window root parts the windows.
        if (row.separatorTop != null) {
            row.separatorTop.setVisibility(depth == 0 ? View.VISIBLE : View.GONE);
        }
        if (row.separatorBottom != null) {
            // The bottom separator is always hidden in this list.
            row.separatorBottom.setVisibility(View.GONE);
        }

        // Only an explicit false dims the row. Unknown (null) values leave it fully opaque.
        boolean dimmed = Boolean.FALSE.equals(viewNode.visible) || Boolean.FALSE.equals(viewNode.enabled);
        itemView.setAlpha(dimmed ? 0.5F : 1.0F);
        // A null background clears a highlight left on a recycled row.
        itemView.setBackground(viewNode.matchesSearch()
                ? new ColorDrawable(LayoutInspectorActivity.highlightDrawable.getColor()) : null);
    }

    private void bindExpander(ImageView expander, boolean hasChildren, boolean expanded) {
        if (expander == null) {
            return;
        }
        if (!hasChildren) {
            // INVISIBLE, not GONE, so leaf rows keep the same text position as rows with an arrow.
            expander.setVisibility(View.INVISIBLE);
            return;
        }
        expander.setVisibility(View.VISIBLE);
        expander.setImageResource(R.drawable.abc_ic_arrow_drop_right_black_24dp);
        // The arrow points right when closed and is turned 90 degrees, pointing down, when open.
        expander.setRotation(expanded ? 90.0F : 0.0F);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onClick(View view, TreeNode node) {
        ViewNode viewNode = (ViewNode) node.content;
        if (!viewNode.hasChildren) {
            LayoutInspectorActivity.showNodeMenu(activity, view, viewNode);
            return;
        }
        // The open state is recorded by the view's hash, so a reload of the tree restores it.
        node.expanded = !node.expanded;
        if (node.expanded) {
            activity.expandedHashes.add(viewNode.hash);
        } else {
            activity.expandedHashes.remove(viewNode.hash);
        }
        // Redraws from the full node list, so opened or closed children appear or disappear.
        activity.treeAdapter.refresh(activity.nodes);
    }

    @Override
    public boolean onLongClick(View view, TreeNode node) {
        LayoutInspectorActivity.showNodeMenu(activity, view, (ViewNode) node.content);
        // Returning true consumes the long click, so no plain click follows it.
        return true;
    }
}
