package helper;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroll view whose fling can be switched off and which reports scroll changes on
 * every platform level (View's own listener exists only from API 23).
 */
public class FlingScrollView extends HorizontalScrollView {
    /**
     * Has the same shape as View.OnScrollChangeListener but is called from onScrollChanged, so it
     * works below API 23.
     */
    public interface OnScrollChangeListener {
        void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    private OnScrollChangeListener scrollChangeListener;
    private boolean flingEnabled = true;

    public FlingScrollView(Context context) {
        super(context);
    }

    /**
     * This overloads View's setter rather than overriding it. One listener is kept; null removes
     * it.
     */
    public void setOnScrollChangeListener(FlingScrollView.OnScrollChangeListener listener) {
        this.scrollChangeListener = listener;
    }

    /**
     * With fling off, the view stops where the finger leaves it.
     */
    public void setFlingEnabled(boolean enabled) {
        this.flingEnabled = enabled;
    }

    /**
     * Skipping super drops the momentum after a drag. Programmatic fling calls are dropped as
     * well.
     */
    @Override
    public void fling(int velocityX) {
        if (flingEnabled) {
            super.fling(velocityX);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Super runs first, so the listener sees the scroll already applied.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollChangeListener != null) {
            scrollChangeListener.onScrollChange(this, l, t, oldl, oldt);
        }
    }
}
