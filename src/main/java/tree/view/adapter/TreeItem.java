package tree.view.adapter;

/**
 * Content of a {@link TreeNode}: names the row layout, which also selects the
 * {@link ItemAdapter} that makes its rows.
 */
public interface TreeItem {

    /**
     * Also the RecyclerView view type, so contents with equal ids share holders.
     */
    int getLayoutResId();
}
