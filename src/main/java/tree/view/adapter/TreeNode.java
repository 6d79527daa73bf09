package tree.view.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a tree shown by {@link TreeAdapter}. Its children are shown while it is expanded.
 * The child list starts empty (never null), so walking a tree needs no null checks at leaves.
 */
public class TreeNode<T> {
    public T content;
    public List<TreeNode<T>> children;
    public boolean expanded;
    /**
     * Not set by this class. Whoever builds the tree must keep it in step with children.
     */
    public TreeNode<T> parent;

    public TreeNode(T content) {
        this.content = content;
        this.children = new ArrayList<>();
    }

    /** Collapses this node and every node below it. */
    public void collapseAll() {
        expanded = false;
        // children is public and can be set to null; this check keeps the walk from throwing
        // there.
        if (children != null) {
            for (TreeNode<T> child : children) {
                child.collapseAll();
            }
        }
    }
}
