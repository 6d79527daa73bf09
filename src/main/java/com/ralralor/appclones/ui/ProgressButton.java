/*
 * Draws a compact list-row button as a FrameLayout with a centred label and a centred
 * indeterminate spinner, one of which is visible at a time. The constructor builds both children,
 * copies android:text from XML into the label and calls applyStyle. setPrimaryButton calls
 * applyStyle again only when the flag changes, switching between an accent fill with white text
 * and a transparent background with accent text. applyStyle takes its colours from the theme
 * through accentColor, and the spinner's tint follows the same choice.
 */
package com.ralralor.appclones.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * A compact button of a list row that can show a small spinner instead of its label while its
 * action runs. The button itself is the click target (the label does not take clicks), so click
 * listeners receive this view. A primary button is filled with the accent colour; the others
 * show an accent-coloured label only.
 */
public class ProgressButton extends FrameLayout {
    private final TextView label;
    private final ProgressBar progressBar;
    private boolean primary;

    public ProgressButton(Context context) {
        this(context, null);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        float density = getResources().getDisplayMetrics().density;
        setClickable(true);
        setFocusable(true);
        // Sizes are given in dp and scaled by the display density; at density 2.0 the minimum
        // height is 72 px and the side padding 24 px.
        setMinimumHeight(Math.round(36 * density));
        setMinimumWidth(Math.round(64 * density));
        int horizontalPadding = Math.round(12 * density);
        setPadding(horizontalPadding, 0, horizontalPadding, 0);

        label = new TextView(context);
        label.setClickable(false);
        label.setFocusable(false);
        // Duplicating the parent's state lets the label follow the button's pressed and enabled
        // state, since the label itself takes no clicks or focus.
        label.setDuplicateParentStateEnabled(true);
        label.setGravity(Gravity.CENTER);
        label.setAllCaps(true);
        label.setSingleLine(true);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        int progressSize = Math.round(20 * density);
        addView(progressBar, new LayoutParams(progressSize, progressSize, Gravity.CENTER));

        if (attrs != null) {
            // Only android:text is read from the XML attributes, so index 0 of the TypedArray is
            // that single attribute.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
            CharSequence text = a.getText(0);
            a.recycle();
            if (text != null) {
                label.setText(text);
            }
        }
        applyStyle();
    }

    public void setText(CharSequence text) {
        label.setText(text);
    }

    public CharSequence getText() {
        return label.getText();
    }

    public void setPrimaryButton(boolean primary) {
        if (this.primary != primary) {
            this.primary = primary;
            applyStyle();
        }
    }

    /**
     * Shows the spinner in place of the label (the button keeps its size), or the label again.
     */
    public void setProgressBarVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the label's space in the layout, so the wrap-content
        // button does not shrink to the spinner's 20 dp.
        label.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    private void applyStyle() {
        int accent = accentColor();
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(4 * density);
        if (primary) {
            background.setColor(accent);
            label.setTextColor(Color.WHITE);
        } else {
            background.setColor(Color.TRANSPARENT);
            label.setTextColor(accent);
        }
        setBackground(background);
        // The theme's selectable background is set as the foreground so touch feedback draws over
        // the custom fill in both styles.
        TypedArray a = getContext().obtainStyledAttributes(new int[] {android.R.attr.selectableItemBackground});
        setForeground(a.getDrawable(0));
        a.recycle();
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(primary ? Color.WHITE : accent));
    }

    private int accentColor() {
        TypedValue value = new TypedValue();
        // A colour resource reference is resolved through ContextCompat and a literal colour comes
        // from value.data; when the theme has no colorAccent, a fixed fallback colour is returned.
        if (getContext().getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, value, true)) {
            return value.resourceId != 0 ? ContextCompat.getColor(getContext(), value.resourceId) : value.data;
        }
        return 0xFF3F51B5;
    }
}
