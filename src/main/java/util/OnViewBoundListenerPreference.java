/*
 * A Preference that, once the framework has bound its row view, hands that view to an optional
 * listener so callers can adjust the finished row.
 */
package util;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

/** A preference that tells a listener each time its row view has been bound. */
public class OnViewBoundListenerPreference extends Preference {

    public interface OnViewBoundListener {
        void onViewBound(View view);
    }

    private OnViewBoundListener mOnViewBoundListener;

    public OnViewBoundListenerPreference(Context context) {
        super(context);
    }

    public void setOnViewBoundListener(OnViewBoundListener listener) {
        mOnViewBoundListener = listener;
    }

    @Override
    protected void onBindView(View view) {
        // The framework binds first, so the listener sees the title and summary already filled in.
        super.onBindView(view);
        if (mOnViewBoundListener != null) {
            mOnViewBoundListener.onViewBound(view);
        }
    }
}
