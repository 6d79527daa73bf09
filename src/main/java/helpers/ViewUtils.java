/*
 * Groups separate view helpers. They cover layout changes (replacing a view, setting margins in dp
 * through UiUtils.dpToPx), tree searches that share one depth-first collector, a short animation
 * and a one-shot layout callback. Reflection reads View internals for the click listener and, on
 * older platforms, TextView internals for the cursor drawable. ScrollPosition stores a list's
 * first visible row and its offset between a save call and a restore call on a ListFragment.
 */
package helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import app.base.core.util.Logger;
import common.UiUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * View helpers shared by the screens.
 */
public final class ViewUtils {
    private static final String TAG = ViewUtils.class.getSimpleName();

    private ViewUtils() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Puts newView where oldView is (same parent, index and layout params) and detaches oldView,
     * so oldView can then be added elsewhere.
     */
    public static void replaceView(View oldView, View newView) {
        // Only a view attached to a ViewGroup can be replaced; anything else throws before the
        // tree is touched.
        ViewParent parent = oldView.getParent();
        if (!(parent instanceof ViewGroup)) {
            throw new IllegalStateException("The view to replace has no parent");
        }
        ViewGroup group = (ViewGroup) parent;
        int index = group.indexOfChild(oldView);
        ViewGroup.LayoutParams layoutParams = oldView.getLayoutParams();
        // oldView is removed before newView is added at the same index, so sibling order stays the
        // same. Passing oldView's layout params gives newView the same size rules and margins.
        group.removeViewAt(index);
        if (layoutParams != null) {
            group.addView(newView, index, layoutParams);
        } else {
            group.addView(newView, index);
        }
    }

    /**
     * Existing MarginLayoutParams are reused, so the other three margins keep their values. Other
     * params are copied into a new margin object that keeps width and height, and a view with no
     * params gets wrap_content in both directions.
     */
    private static ViewGroup.MarginLayoutParams marginParams(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        ViewGroup.MarginLayoutParams marginParams;
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
        } else if (layoutParams != null) {
            marginParams = new ViewGroup.MarginLayoutParams(layoutParams);
        } else {
            marginParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return marginParams;
    }

    /**
     * The new margin takes effect only through setLayoutParams, as in the three setters below.
     */
    public static void setMarginTop(View view, float dp) {
        ViewGroup.MarginLayoutParams params = marginParams(view);
        params.topMargin = UiUtils.dpToPx(view.getContext(), dp);
        view.setLayoutParams(params);
    }

    public static void setMarginBottom(View view, float dp) {
        ViewGroup.MarginLayoutParams params = marginParams(view);
        params.bottomMargin = UiUtils.dpToPx(view.getContext(), dp);
        view.setLayoutParams(params);
    }

    public static void setMarginLeft(View view, float dp) {
        ViewGroup.MarginLayoutParams params = marginParams(view);
        params.leftMargin = UiUtils.dpToPx(view.getContext(), dp);
        view.setLayoutParams(params);
    }

    public static void setMarginRight(View view, float dp) {
        ViewGroup.MarginLayoutParams params = marginParams(view);
        params.rightMargin = UiUtils.dpToPx(view.getContext(), dp);
        view.setLayoutParams(params);
    }

    /**
     * Every view of the given type (subclasses included) under root, root first, depth-first in
     * child order.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> List<T> findViewsByType(View root, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (View view : findChildren(root, type)) {
            result.add((T) view);
        }
        return result;
    }

    /**
     * Same traversal as {@link #findViewsByType}.
     */
    public static List<View> findChildren(View root, Class<?> type) {
        List<View> result = new ArrayList<>();
        collect(root, type, result);
        return result;
    }

    /**
     * Pre-order: a matching group is added before its children. A null root gives an empty list.
     */
    private static void collect(View view, Class<?> type, List<View> result) {
        if (view == null) {
            return;
        }
        if (type.isInstance(view)) {
            result.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, result);
            }
        }
    }

    /**
     * The click listener set on a view (View keeps it privately), or null.
     */
    public static View.OnClickListener getOnClickListener(View view) {
        if (view == null) {
            return null;
        }
        try {
            // Reads View's private listener holder and then its mOnClickListener field. A null
            // holder gives null. If either field is missing or access is refused, the exception
            // goes to Logger.error and null is returned.
            Field listenerInfoField = View.class.getDeclaredField("mListenerInfo");
            listenerInfoField.setAccessible(true);
            Object listenerInfo = listenerInfoField.get(view);
            if (listenerInfo == null) {
                return null;
            }
            Field clickListenerField = listenerInfo.getClass().getDeclaredField("mOnClickListener");
            clickListenerField.setAccessible(true);
            return (View.OnClickListener) clickListenerField.get(listenerInfo);
        } catch (Exception e) {
            Logger.error(TAG, e);
            return null;
        }
    }

    /**
     * Sets the text cursor's colour (a 2 dp bar).
     */
    public static void setCursorColor(EditText editText, int color) {
        GradientDrawable cursor = new GradientDrawable();
        cursor.setColor(color);
        // 2 dp wide with a height of 0, so the height comes from the bounds the text view gives
        // the cursor.
        cursor.setSize(UiUtils.dpToPx(editText.getContext(), 2), 0);
        // From API 29 the public setter is used and the reflective path below is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            editText.setTextCursorDrawable(cursor);
            return;
        }
        // Older platforms keep the cursor drawable in the private editor object.
        try {
            Field editorField = TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            Object editor = editorField.get(editText);
            Field cursorField = editor.getClass().getDeclaredField("mCursorDrawable");
            cursorField.setAccessible(true);
            // Both entries of the two-element array get the same drawable.
            cursorField.set(editor, new android.graphics.drawable.Drawable[] {cursor, cursor});
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Draws attention to a view: a short grow-and-fade that returns to the normal state.
     */
    public static void pulse(final View view) {
        // Cancelling first stops any pulse already running, and the new one starts from the view's
        // current scale and alpha. Each half takes 150 ms, 300 ms in all, and it ends at scale 1
        // and alpha 1.
        view.animate().cancel();
        view.animate().scaleX(1.08f).scaleY(1.08f).alpha(0.6f).setDuration(150)
                .withEndAction(() -> view.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(150).start())
                .start();
    }

    /**
     * Runs the task once, after the view's next layout pass.
     */
    public static void runOnLayout(final View view, final Runnable task) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself before running the task, so later layouts, including
                // one the task itself triggers, do not run it again.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                task.run();
            }
        });
    }

    /**
     * Remembers a list's scroll position (first visible row and its top offset). It is made before
     * the fragment has a view, so the list is looked up when saving and restoring.
     */
    public static class ScrollPosition {
        private final ListFragment fragment;
        /**
         * -1 marks that nothing has been saved yet, so restore does nothing until save has run.
         */
        private int position = -1;
        private int top;

        public ScrollPosition(ListFragment fragment) {
            this.fragment = fragment;
        }

        public void save() {
            // Both save and restore need the fragment's view to exist, because getListView fails
            // before it is created.
            ListView listView = fragment.getListView();
            position = listView.getFirstVisiblePosition();
            View first = listView.getChildAt(0);
            // The offset is measured from the padded top, to match setSelectionFromTop. With
            // paddingTop 8 and the first row's top at -20, top is -28, and restoring puts that
            // row's top back at -20. An empty list saves 0.
            top = first != null ? first.getTop() - listView.getPaddingTop() : 0;
        }

        public void restore() {
            if (position < 0) {
                return;
            }
            fragment.getListView().setSelectionFromTop(position, top);
        }
    }
}
