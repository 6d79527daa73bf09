package com.wang.avi;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Stand-in for the AVLoadingIndicatorView library (not served), with the one indicator the app
 * uses, "LineScaleIndicator": five vertical bars that grow and shrink one after another. show()
 * makes the view visible and starts the animation; hide() stops it and hides the view.
 */
public class AVLoadingIndicatorView extends View {
    private static final String LINE_SCALE_INDICATOR = "LineScaleIndicator";
    private static final int BAR_COUNT = 5;
    private static final long CYCLE_MS = 1000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private ValueAnimator animator;
    /** Animation phase, 0..1 over one cycle. */
    private float phase;

    public AVLoadingIndicatorView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    /**
     * Chooses the indicator by its class name, simple or with the library's package.
     *
     * @throws IllegalArgumentException for an indicator this stand-in does not draw
     */
    public void setIndicator(String name) {
        // An unknown name throws here; the library only logs it and keeps its indicator.
        if (name == null || !(name.equals(LINE_SCALE_INDICATOR) || name.endsWith("." + LINE_SCALE_INDICATOR))) {
            throw new IllegalArgumentException("Unsupported indicator: " + name);
        }
        invalidate();
    }

    public void setIndicatorColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void show() {
        setVisibility(VISIBLE);
        startAnimation();
    }

    public void hide() {
        stopAnimation();
        setVisibility(GONE);
    }

    private void startAnimation() {
        if (animator != null && animator.isStarted()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(CYCLE_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        // Bars and gaps share the width: five bars, four gaps of half a bar.
        float barWidth = width / (BAR_COUNT + (BAR_COUNT - 1) * 0.5f);
        float centerY = getPaddingTop() + height / 2f;
        for (int i = 0; i < BAR_COUNT; i++) {
            // Each bar runs a sine cycle, a fifth of a cycle after the one before it; scale 0.4..1.
            double angle = 2 * Math.PI * (phase - i / (double) BAR_COUNT);
            float scale = 0.7f + 0.3f * (float) Math.sin(angle);
            float left = getPaddingLeft() + i * barWidth * 1.5f;
            float half = height * scale / 2f;
            bar.set(left, centerY - half, left + barWidth, centerY + half);
            canvas.drawRoundRect(bar, barWidth / 2f, barWidth / 2f, paint);
        }
    }
}
