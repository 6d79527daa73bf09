/*
 * Each call looks up the clone's CloneRuntime afresh through CloneRuntime.get, so after forceStop
 * it reaches the newly started runtime. View calls run on the main thread through runOnMainThread,
 * and any failure there, a timeout included, comes back as an IllegalStateException.
 * getViewHierarchy turns each attached window into nested maps; performViewAction finds the target
 * by a depth-first search of those windows for the identity hash, where the first match wins, and
 * applies the named action. The highlight table is static, so it is shared by every instance, and
 * a new highlight first clears all others; UN_HIGHLIGHT with hash -1 clears them all. The host
 * methods pass straight to getHosts and setHostStates, which give null or throw while the blocker
 * is off.
 */
package clone.runtime;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.base.core.service.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the clone side of {@link DataSource}: describes and acts on the real views of the
 * clone's windows (on the main thread), and reads and changes the clone's host list, both kept
 * by {@link CloneRuntime}. A view's "hash" is its identity hash code.
 */
public class DataSourceStandIn extends DataSource.Stub {
    /** Half-transparent yellow laid over a highlighted view. */
    public static final int HIGHLIGHT_COLOR = 0x80FFFF00;

    /** Highlighted views with the overlay drawn on them (main thread only). */
    private static final Map<View, Drawable> HIGHLIGHTS = new HashMap<>();

    private final Context context;
    private final String packageName;

    public DataSourceStandIn(Context context, String packageName) {
        this.context = context.getApplicationContext();
        this.packageName = packageName;
    }

    private CloneRuntime runtime() {
        return CloneRuntime.get(context, packageName);
    }

    // ---- views --------------------------------------------------------------------------------

    @Override
    public List<Map<String, Object>> getViewHierarchy() {
        final CloneRuntime runtime = runtime();
        try {
            return runtime.runOnMainThread(() -> {
                List<Map<String, Object>> windows = new ArrayList<>();
                for (View root : runtime.getWindows()) {
                    windows.add(describe(root));
                }
                return windows;
            });
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the views of " + packageName, e);
        }
    }

    private static Map<String, Object> describe(View view) {
        Map<String, Object> map = new HashMap<>();
        map.put("hash", System.identityHashCode(view));
        map.put("class", view.getClass().getName());
        String id = idName(view);
        if (id != null) {
            map.put("id", id);
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            map.put("text", text != null ? text.toString() : "");
        }
        map.put("visible", view.getVisibility() == View.VISIBLE);
        map.put("enabled", view.isEnabled());
        if (view instanceof Checkable) {
            map.put("checked", ((Checkable) view).isChecked());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            List<Map<String, Object>> children = new ArrayList<>();
            for (int i = 0; i < group.getChildCount(); i++) {
                children.add(describe(group.getChildAt(i)));
            }
            map.put("children", children);
        }
        return map;
    }

    /** "package:id/name" of the view's id, its hex number when it has no name, null without id. */
    @Nullable
    private static String idName(View view) {
        int id = view.getId();
        if (id == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceName(id);
        } catch (Resources.NotFoundException e) {
            return "0x" + Integer.toHexString(id);
        }
    }

    @Override
    public boolean performViewAction(final int viewHash, final String action, @Nullable final String value) {
        final CloneRuntime runtime = runtime();
        try {
            return runtime.runOnMainThread(() -> {
                if ("UN_HIGHLIGHT".equals(action) && viewHash == -1) {
                    clearHighlights(null);
                    return true;
                }
                View view = findView(runtime.getWindows(), viewHash);
                return view != null && perform(view, action, value);
            });
        } catch (Exception e) {
            throw new IllegalStateException("Cannot perform " + action + " in " + packageName, e);
        }
    }

    @Nullable
    private static View findView(List<View> roots, int hash) {
        for (View root : roots) {
            View found = findView(root, hash);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Nullable
    private static View findView(View view, int hash) {
        if (System.identityHashCode(view) == hash) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findView(group.getChildAt(i), hash);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean perform(View view, String action, @Nullable String value) {
        switch (action) {
            case "HIGHLIGHT":
                highlight(view);
                return true;
            case "UN_HIGHLIGHT":
                return clearHighlights(view);
            case "SHOW":
                view.setVisibility(View.VISIBLE);
                return true;
            case "HIDE":
                view.setVisibility(View.GONE);
                return true;
            case "ENABLE":
                view.setEnabled(true);
                return true;
            case "DISABLE":
                view.setEnabled(false);
                return true;
            case "CHECK":
            case "UNCHECK":
                if (!(view instanceof Checkable)) {
                    return false;
                }
                ((Checkable) view).setChecked("CHECK".equals(action));
                return true;
            case "CLICK":
                // A clickable view without a click listener still takes the click (a check box
                // toggles), though performClick reports no listener.
                return view.performClick() || view.isClickable();
            case "FOCUS":
                return view.requestFocus();
            case "SET_TEXT":
                if (!(view instanceof TextView)) {
                    return false;
                }
                ((TextView) view).setText(value != null ? value : "");
                return true;
            default:
                return false;
        }
    }

    /** Lays the highlight colour over the view; only one view is highlighted at a time. */
    private static void highlight(View view) {
        clearHighlights(null);
        Drawable drawable = new ColorDrawable(HIGHLIGHT_COLOR);
        drawable.setBounds(0, 0, view.getWidth(), view.getHeight());
        view.getOverlay().add(drawable);
        view.invalidate();
        HIGHLIGHTS.put(view, drawable);
    }

    /** Removes the highlight of one view, or of every view for null; false if there was none. */
    private static boolean clearHighlights(@Nullable View only) {
        boolean removed = false;
        Iterator<Map.Entry<View, Drawable>> it = HIGHLIGHTS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<View, Drawable> entry = it.next();
            if (only == null || entry.getKey() == only) {
                entry.getKey().getOverlay().remove(entry.getValue());
                entry.getKey().invalidate();
                it.remove();
                removed = true;
            }
        }
        return removed || only == null;
    }

    // ---- hosts --------------------------------------------------------------------------------

    @Nullable
    @Override
    public Map<String, Boolean> getBlockedHosts() {
        return runtime().getHosts();
    }

    @Override
    public void setBlockedHosts(Map<String, Boolean> patch) {
        runtime().setHostStates(patch);
    }
}
