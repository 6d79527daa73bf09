/*
 * A switch preference whose title can wrap onto up to three lines instead of being kept to one.
 * The constructors only forward to the base class, and the change is applied in onBindView each
 * time the row is bound.
 */
package com.ralralor.appclones.ui.preference;

import app.base.core.util.Logger;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import support.preference.BaseSwitchPreference;

/**
 * Allows up to 3 lines of text.
 */
public class MultiLineSwitchPreference extends BaseSwitchPreference {
    public static final String TAG = MultiLineSwitchPreference.class.getSimpleName();

    /**
     * The four-argument base constructor needs Lollipop or later, so this overload is marked for
     * that API level.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MultiLineSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MultiLineSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MultiLineSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiLineSwitchPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindView(View view) {
        // The base class binds the row first, so the title settings below are applied after its
        // binding and are not overwritten by it.
        super.onBindView(view);

        try {
            // Allow up to 3 lines of text
            TextView titleView = view.findViewById(android.R.id.title);
            // Layouts with no view under android.R.id.title are left unchanged.
            if (titleView != null) {
                // Single-line mode is turned off before the limit is set, because turning it off
                // can reset the maximum line count.
                titleView.setSingleLine(false);
                titleView.setMaxLines(3);
            }
        } catch (Exception ex) {
            // A binding failure is only logged, so the preference still shows with the title as
            // the base class left it.
            Logger.error(TAG, ex);
        }
    }
}
