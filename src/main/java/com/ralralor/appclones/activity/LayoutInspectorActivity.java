/*
 * Displays an inspected app's view hierarchy as an expandable, horizontally scrollable tree and
 * lets the user act on single views. reload starts LoadNodesThread, which fetches the hierarchy as
 * nested maps off the UI thread; onNodesLoaded then rebuilds nodes through addNodes and installs a
 * fresh TreeAdapter. expandedHashes is shared by addNodes, markExpanded, updateVisibility and the
 * collapse action, so which views are open carries over from one load to the next. Node menus
 * built by buildNodeMenu send actions through performAction and, on success, update the cached
 * ViewNode flags and redraw.
 */
package com.ralralor.appclones.activity;

import app.base.core.control.InspectorClickHandler;
import app.base.core.control.InspectorController;
import app.shared.core.billing.Licensing;
import app.base.core.license.feature.PremiumFeature2;
import app.base.core.service.DataSource;
import app.base.core.service.CloneServiceConnection;
import app.core.main.ui.ThemeHelper;
import app.base.core.util.Logger;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.ralralor.appclones.R;

import tree.view.adapter.ItemAdapter;
import tree.view.adapter.TreeAdapter;
import tree.view.adapter.TreeItem;
import tree.view.adapter.TreeNode;

import app.widget.popup.menu.ActionMenuBuilder;

import helper.AppGlobals;
import helpers.ToastUtils;
import common.UiUtils;
import helper.FlingScrollView;
import helpers.ViewUtils;
import app.shared.core.activity.BaseActivity;
import helper.base.TaskDialog;
import helpers.widget.EditTextDialogBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the view hierarchy of the app named by the "package_name" extra as a tree and sends
 * per-view actions through dataSource. Loading and every action cast dataSource to DataSource.Stub.Proxy,
 * so it must hold that type before either runs.
 */
public class LayoutInspectorActivity extends BaseActivity {
    public static final String logTag = LayoutInspectorActivity.class.getSimpleName();
    public static final ColorDrawable highlightDrawable = new ColorDrawable(Color.YELLOW);
    public String packageName;
    public DataSource dataSource;
    public CloneServiceConnection controller;
    /**
     * Root nodes of the current tree; cleared and refilled on every load and handed to the adapter
     * on each refresh.
     */
    public final List<TreeNode> nodes = new ArrayList<>();
    /**
     * Hashes of views whose tree node is open; kept across reloads so addNodes can reopen the same
     * views in the new tree.
     */
    public final Set<Integer> expandedHashes = new HashSet<>();
    /**
     * Term matched by ViewNode.matchesSearch; while it is blank, no node matches.
     */
    public String searchText;
    public boolean dirty;
    /**
     * Null until the first load completes, then replaced by a new adapter on every load.
     */
    public TreeAdapter treeAdapter;
    /**
     * Last seen viewport width and horizontal scroll offset of the scroll view; their sum sets the
     * list's width.
     */
    public int lastWidth;
    public int lastScrollX;

    /**
     * Opens a node if it or any descendant matches the search and closes it otherwise, keeping
     * expandedHashes in step, and returns whether the node is open. Every child is visited even
     * after a match, so each subtree is updated. Example: root A with child B matching and child C
     * not: C closes, B opens, and A opens because B returned true.
     */
    public final boolean updateVisibility(TreeNode<ViewNode> treeNode) {
        ViewNode node = treeNode.content;
        boolean visible = node.matchesSearch();
        for (TreeNode<ViewNode> child : treeNode.children) {
            if (updateVisibility(child)) {
                visible = true;
            }
        }

        if (visible) {
            treeNode.expanded = true;
            expandedHashes.add(node.hash);
        } else {
            treeNode.expanded = false;
            expandedHashes.remove(node.hash);
        }

        return visible;
    }

    /**
     * Builds TreeNodes depth-first from the nested maps, each map's "children" list becoming the
     * child nodes. With a null parent the nodes become roots in nodes and always start open;
     * deeper nodes start open only if their hash is in expandedHashes.
     */
    public final void addNodes(List<Map<String, Object>> childrenData, TreeNode<ViewNode> parentNode) {
        for (Map<String, Object> viewData : childrenData) {
            ViewNode node = new ViewNode(viewData);
            TreeNode<ViewNode> childNode = new TreeNode(node);

            if (parentNode != null) {
                if (expandedHashes.contains(node.hash)) {
                    childNode.expanded = true;
                }
            } else {
                childNode.expanded = true;
            }

            if (parentNode != null) {
                if (parentNode.children == null) {
                    parentNode.children = new ArrayList<>();
                }
                parentNode.children.add(childNode);
                childNode.parent = parentNode;
            } else {
                nodes.add(childNode);
            }

            // A missing "children" entry ends the recursion for this view.
            List<Map<String, Object>> children = (List<Map<String, Object>>) viewData.get("children");
            if (children != null) {
                addNodes(children, childNode);
            }
        }
    }

    /**
     * Opens every node in the given subtrees and records each hash, so the expansion also carries
     * over to the next load. It does not redraw; callers refresh the adapter. A null list, as for
     * a leaf, ends the recursion.
     */
    public final void markExpanded(List<TreeNode> children) {
        if (children == null) {
            return;
        }
        for (TreeNode child : children) {
            child.expanded = true;
            ViewNode viewNode = (ViewNode) child.content;
            expandedHashes.add(viewNode.hash);
            markExpanded(child.children);
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageName = getIntent().getStringExtra("package_name");

        RecyclerView recyclerView = getRecyclerView();

        // Put the list into a wide container so it can scroll horizontally.
        FrameLayout recyclerLayout = new FrameLayout(this);
        // The 1000 dp minimum width gives rows room to extend beyond the screen edge and be
        // scrolled into view.
        recyclerLayout.setMinimumWidth(UiUtils.dpToPx(this, 1000.0F));
        // The container takes the list's place in the view hierarchy, and the list is then put
        // back inside it.
        ViewUtils.replaceView(recyclerView, recyclerLayout);
        recyclerLayout.addView(recyclerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FlingScrollView scrollView = new FlingScrollView(this);
        // Whenever the viewport width changes, the list is resized to viewport width plus scroll
        // offset. The inequality check matters because setLayoutParams causes another layout pass,
        // which would otherwise re-enter this listener without end. Example: width 1080 px and
        // scrollX 200 give a 1280 px list.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            int width = scrollView.getWidth();
            if (width != lastWidth) {
                lastWidth = width;
                try {
                    View contentView = getRecyclerView();
                    int contentWidth = lastWidth + lastScrollX;
                    contentView.setLayoutParams(new FrameLayout.LayoutParams(contentWidth, ViewGroup.LayoutParams.MATCH_PARENT));
                } catch (Exception ignored) {
                }
            }
        });
        // Same resize on horizontal scroll, so the list always reaches at least the right edge of
        // the visible area.
        scrollView.setOnScrollChangeListener((FlingScrollView.OnScrollChangeListener) (view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (scrollX != lastScrollX) {
                lastScrollX = scrollX;
                try {
                    View contentView = getRecyclerView();
                    int contentWidth = lastWidth + lastScrollX;
                    contentView.setLayoutParams(new FrameLayout.LayoutParams(contentWidth, ViewGroup.LayoutParams.MATCH_PARENT));
                } catch (Exception ignored) {
                }
            }
        });
        scrollView.setFlingEnabled(false);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The scroll view takes the container's place and then holds it, giving the nesting scroll
        // view, container, list.
        ViewUtils.replaceView(recyclerLayout, scrollView);
        scrollView.addView(recyclerLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        controller = new InspectorController(this, this, packageName, 3);
        // Paired with disconnect in onStop; onRestart connects again.
        controller.connect();

        AppGlobals.get();
        // Dialog whose action opens the help page in a browser; if that fails, for example with no
        // browser, the error is logged and shown in a toast instead of crashing.
        new TaskDialog(this, "read_blog_post_layout_inspector") {
            @Override
            public void onAction() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/layout-inspector/"));
                    LayoutInspectorActivity.this.startActivity(intent);
                } catch (Exception e) {
                    Logger.error(logTag, e);
                    ToastUtils.reportError("Failed to open browser.", e);
                }
            }
        }
                .setTitle(R.string.layout_inspector)
                .setMessage(getString(R.string.disappointed_by_layout_inspector, getString(R.string.layout_inspector)))
                .show();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        getToolbar().setTitle(R.string.layout_inspector);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);

        RecyclerView recyclerView = getRecyclerView();
        recyclerView.addItemDecoration(itemDecoration);
        // WRAP_CONTENT lets the list grow to its widest row instead of the container width. The
        // params object is edited in place, so requestLayout is needed to apply it.
        recyclerView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        recyclerView.requestLayout();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        controller.connect();
    }

    @Override
    public void onStop() {
        super.onStop();

        controller.disconnect();
    }

    /**
     * Snapshot of one view's reported properties, read from one hierarchy map. visible, enabled
     * and checked stay null when the map lacks them, and buildNodeMenu then offers no action for
     * that property.
     */
    public class ViewNode implements TreeItem {
        public final Integer hash;
        public final boolean hasChildren;
        public String className;
        public String text;
        public final String id;
        public Boolean visible;
        public Boolean enabled;
        public Boolean checked;

        public ViewNode(Map<String, Object> viewMap) {
            hash = (Integer) viewMap.get("hash");
            // True whenever the "children" key is present, even if its list is empty.
            hasChildren = viewMap.containsKey("children");
            className = (String) viewMap.get("class");
            // A blank class name is replaced by the localized unknown label, which searches can
            // then match.
            if (StringUtils.isBlank(className)) {
                className = getString(R.string.unknown);
            }
            text = (String) viewMap.get("text");
            id = (String) viewMap.get("id");
            visible = (Boolean) viewMap.get("visible");
            enabled = (Boolean) viewMap.get("enabled");
            checked = (Boolean) viewMap.get("checked");
        }

        /**
         * Matches when searchText is non-blank and occurs in the English-lowercased class name, id
         * or text. searchText itself is not lowercased here, so callers must pass it in lowercase
         * for matching to ignore case.
         */
        public boolean matchesSearch() {
            return StringUtils.isNotBlank(searchText) && ((className != null && className.toLowerCase(Locale.ENGLISH).contains(searchText))
                    || (id != null && id.toLowerCase(Locale.ENGLISH).contains(searchText))
                    || (text != null && text.toLowerCase(Locale.ENGLISH).contains(searchText)));
        }

        @Override
        public int getLayoutResId() {
            return R.layout.item_view_node;
        }
    }

    /**
     * Item adapter for ViewNode rows: it inflates item_view_node, keeps the row's views in
     * InspectorViewHolder, and opens a row's action menu through openNodeMenu.
     */
    public class InspectorAdapter extends ItemAdapter {

        @Override
        public int getLayoutResId() {
            return R.layout.item_view_node;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(View view) {
            return new InspectorViewHolder(view);
        }

        public class InspectorViewHolder extends ItemViewHolder {
            public final ImageView icon;
            public final TextView title;
            public final TextView subtitle;
            public final TextView description;
            public final View separatorTop;
            public final View separatorBottom;
            public final ImageView expander;

            public InspectorViewHolder(View view) {
                super(view);
                icon = view.findViewById(R.id.image);
                title = view.findViewById(R.id.title);
                subtitle = view.findViewById(R.id.text2);
                description = view.findViewById(R.id.description);
                separatorTop = view.findViewById(R.id.separator_top);
                separatorBottom = view.findViewById(R.id.separator_bottom);
                expander = view.findViewById(R.id.expander);
            }
        }

        public void openNodeMenu(ViewNode viewNode, View anchor) {
            showNodeMenu(LayoutInspectorActivity.this, anchor, viewNode);
        }
    }

    /**
     * Static bridges used from inner classes that forward to performAction and buildNodeMenu on
     * the given activity.
     */
    public static boolean performViewAction(LayoutInspectorActivity instance, int viewHash, String action, String value) {
        return instance.performAction(viewHash, action, value);
    }

    public static void showNodeMenu(LayoutInspectorActivity instance, View anchor, ViewNode viewNode) {
        instance.buildNodeMenu(anchor, viewNode);
    }

    /**
     * Returns false for ids it does not handle so that other menu handling can process them.
     */
    public boolean onMenuItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.reload: {
                reload();
                break;
            }

            case R.id.expand_all: {
                // Recording every hash makes the full expansion survive a reload. Before the
                // first load there is no adapter to redraw.
                markExpanded(nodes);
                if (treeAdapter != null) {
                    treeAdapter.refresh(nodes);
                }
                break;
            }

            case R.id.collapse_all: {
                // Closes every subtree but reopens the roots, so the top level stays in view.
                for (TreeNode node : nodes) {
                    node.collapseAll();
                    node.expanded = true;
                }
                if (treeAdapter != null) {
                    treeAdapter.refresh(nodes);
                }
                // With the hashes cleared, the next load opens only the roots.
                expandedHashes.clear();
                break;
            }

            case R.id.unhighlight: {
                performAction(-1, "UN_HIGHLIGHT", null);
                break;
            }

            default: {
                return false;
            }
        }

        return true;
    }

    public final void reload() {
        Logger.debug(logTag, "onReload; ");
        // Each call starts a new loader thread. If two loads overlap, whichever result reaches the
        // UI thread last replaces the tree.
        new LoadNodesThread(this).start();
    }

    /**
     * Reapplies the current search to the whole tree and redraws it, overriding manual expansion.
     * With a blank searchText nothing matches, so every node, roots included, closes and
     * expandedHashes empties. Requires a completed load, because treeAdapter is null before one.
     */
    public static void refreshTree(LayoutInspectorActivity instance) {
        for (TreeNode<ViewNode> treeNode : instance.nodes) {
            instance.updateVisibility(treeNode);
        }
        instance.treeAdapter.refresh(instance.nodes);
    }

    /**
     * Runs on the UI thread with the loader thread's result. A new adapter is made on every load.
     * expandedHashes is kept, so previously open views reopen.
     */
    public static void onNodesLoaded(LayoutInspectorActivity instance, List<Map<String, Object>> data) {
        // Clearing first keeps the old roots from staying beside the new ones.
        instance.nodes.clear();
        instance.addNodes(data, null);

        List itemAdapters = Collections.singletonList(instance.new InspectorAdapter());
        instance.treeAdapter = new TreeAdapter(instance.nodes, itemAdapters);
        instance.treeAdapter.listener = new InspectorClickHandler(instance);

        instance.getRecyclerView().setAdapter(instance.treeAdapter);
    }

    /**
     * Builds the action menu for one row. Property actions appear only for the state the view is
     * in, such as Show for a hidden view. On success the cached flag flips, so the next menu
     * offers the opposite action. Highlight, tap, focus and copy class name always appear. Any
     * exception while building is logged, and then no menu is shown.
     */
    public final void buildNodeMenu(View view, final ViewNode viewNode) {
        try {
            Context context = view.getContext();
            ActionMenuBuilder menu = new ActionMenuBuilder(context);
            menu.addItem(R.drawable.ic_marker, R.string.highlight, () -> {
                performAction(viewNode.hash, "HIGHLIGHT", null);
            });
            if (viewNode.visible != null && !viewNode.visible) {
                menu.addItem(R.drawable.ic_eye_outline, R.string.show, () -> {
                    if (performAction(viewNode.hash, "SHOW", null)) {
                        viewNode.visible = true;
                        treeAdapter.notifyDataSetChanged();
                    }
                });
            }
            if (viewNode.visible != null && viewNode.visible) {
                menu.addItem(R.drawable.ic_eye_off_outline, R.string.hide, () -> {
                    if (!((Licensing) null).from(this).hasFeature(PremiumFeature2.class, false)) {
                        ThemeHelper.showToast(LayoutInspectorActivity.this, R.string.premium_feature, false);
                        return;
                    }

                    if (performAction(viewNode.hash, "HIDE", null)) {
                        viewNode.visible = false;
                        treeAdapter.notifyDataSetChanged();
                    }
                });
            }
            if (viewNode.enabled != null && !viewNode.enabled) {
                menu.addItem(R.drawable.ic_check_circle_outline, R.string.enable, () -> {
                    if (performAction(viewNode.hash, "ENABLE", null)) {
                        viewNode.enabled = true;
                        treeAdapter.notifyDataSetChanged();
                    }
                });
            }
            if (viewNode.enabled != null && viewNode.enabled) {
                menu.addItem(R.drawable.ic_minus_circle_outline, R.string.disable, () -> {
                    if (performAction(viewNode.hash, "DISABLE", null)) {
                        viewNode.enabled = false;
                        treeAdapter.notifyDataSetChanged();
                    }
                });
            }
            if (viewNode.checked != null && !viewNode.checked) {
                menu.addItem(R.drawable.ic_check_box_outline, R.string.check, () -> {
                    if (performAction(viewNode.hash, "CHECK", null)) {
                        viewNode.checked = true;
                    }
                });
            }
            if (viewNode.checked != null && viewNode.checked) {
                menu.addItem(R.drawable.ic_checkbox_blank_outline, R.string.uncheck, () -> {
                    if (performAction(viewNode.hash, "UNCHECK", null)) {
                        viewNode.checked = false;
                    }
                });
            }
            menu.addSeparator(0);
            menu.addItem(R.drawable.ic_cursor_default_click_outline, R.string.tap, () -> {
                performAction(viewNode.hash, "CLICK", null);
            });
            menu.addItem(R.drawable.ic_image_filter_center_focus_weak, R.string.focus, () -> {
                performAction(viewNode.hash, "FOCUS", null);
            });
            menu.addSeparator(0);
            menu.addItem(R.drawable.ic_content_copy_black_24dp, R.string.copy_class_name, () -> {
                try {
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", viewNode.className);
                    clipboardManager.setPrimaryClip(clip);
                } catch (Exception e) {
                    Logger.error(logTag, e);
                }
            });
            // Copy entries for id and text are offered only when the value is non-blank.
            if (StringUtils.isNotBlank(viewNode.id)) {
                menu.addItem(R.drawable.ic_content_copy_black_24dp, R.string.copy_id, () -> {
                    try {
                        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("", viewNode.id);
                        clipboardManager.setPrimaryClip(clip);
                    } catch (Exception e) {
                        Logger.error(logTag, e);
                    }
                });
            }
            if (StringUtils.isNotBlank(viewNode.text)) {
                menu.addItem(R.drawable.ic_content_copy_black_24dp, R.string.copy_text, () -> {
                    try {
                        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("", viewNode.text);
                        clipboardManager.setPrimaryClip(clip);
                    } catch (Exception e) {
                        Logger.error(logTag, e);
                    }
                });
            }
            // Text editing is offered whenever text is non-null, including empty text, unlike the
            // copy entry above.
            if (viewNode.text != null) {
                menu.addItem(R.drawable.ic_mode_edit_black_24dp, R.string.change_text, new Runnable() {

                    @Override
                    public void run() {
                        final LayoutInspectorActivity activity = LayoutInspectorActivity.this;
                        final EditTextDialogBuilder dialog = new EditTextDialogBuilder(activity) {
                            @Override
                            public EditText createEditText() {
                                EditText editText = super.createEditText();
                                // Multi-line input with sentence capitalisation and no
                                // suggestions, prefilled with the view's current text.
                                int inputType =
                                        InputType.TYPE_CLASS_TEXT |
                                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                                        InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                                editText.setInputType(inputType);
                                editText.setText(viewNode.text);

                                return editText;
                            }
                        };
                        dialog.setTitle(R.string.change_text)
                                .setPositiveButton(android.R.string.ok, (d, which) -> {
                                    String text = dialog.getInputText().toString();
                                    // The cached text changes only if the service reports that the
                                    // inspected view accepted the new value.
                                    if (performViewAction(LayoutInspectorActivity.this, viewNode.hash, "SET_TEXT", text)) {
                                        viewNode.text = text;
                                        treeAdapter.notifyDataSetChanged();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    }
                });
            }
            menu.show(view);
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
    }

    /**
     * Sends one action for the view with this hash and reports the outcome with a toast. Returns
     * true only when DataSource.Stub.Proxy reports success; an exception counts as a failure.
     */
    public final boolean performAction(int hash, String action, String value) {
        Logger.debug(logTag, "performViewAction; hash: " + hash + ", action: " + action + ", value: " + value);
        try {
            boolean success = ((DataSource.Stub.Proxy) dataSource).performViewAction(hash, action, value);
            if (success) {
                ThemeHelper.showToast(this, R.string.success, false);
                return true;
            }
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
        ThemeHelper.showToast(this, R.string.failed, true);
        return false;
    }

    /**
     * Fetches the view hierarchy off the UI thread and hands it to onNodesLoaded on the UI thread. Any
     * failure, including a null result, is logged and ends in an error toast on the UI thread.
     */
    public static class LoadNodesThread extends Thread {
        public final LayoutInspectorActivity activity;

        public LoadNodesThread(LayoutInspectorActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            try {
                // Blocking call into the service, which is why it runs on this thread rather than
                // the UI thread.
                List<Map<String, Object>> viewNodes = ((DataSource.Stub.Proxy) activity.dataSource).getViewHierarchy();
                // The tree is rebuilt on the UI thread, which also draws and searches it.
                activity.runOnUiThread(() -> {
                    try {
                        LayoutInspectorActivity.onNodesLoaded(activity, viewNodes);
                    } catch (Exception e) {
                        Logger.error(LayoutInspectorActivity.logTag, e);
                        ThemeHelper.showToast(activity, R.string.error, false);
                    }
                });
            } catch (Exception e) {
                Logger.error(LayoutInspectorActivity.logTag, e);
                // The toast is posted to the UI thread because this code runs on the loader
                // thread.
                activity.runOnUiThread(() -> ThemeHelper.showToast(activity, R.string.error, false));
            }
        }
    }
}
