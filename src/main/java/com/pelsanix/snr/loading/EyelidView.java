/*
 * Loading-indicator view that draws a black bar down from the top edge, growing to half the view's
 * height and shrinking back. An infinite reversing ValueAnimator moves progress between 0 and 1,
 * and each update redraws the view. The animator starts when the view is attached to a window and
 * is cancelled when it is detached. setFromFull inverts the motion and setColor changes the bar's
 * color.
 */
package com.pelsanix.snr.loading;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class EyelidView extends View {

    private Paint paint;
    /**
     * Current animated fraction in [0, 1], written by the update listener and read by onDraw.
     */
    private float progress;
    private int duration = 1000;
    private boolean hidden = true;
    private ValueAnimator animator;
    private boolean autoAnimate;
    private boolean fromFull;

    public EyelidView(final Context context) {
        super(context);
        init();
    }

    public EyelidView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EyelidView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);

        setBackground(null);
        setFocusable(false);
        // The view is neither focusable nor enabled, so it takes no input.
        setEnabled(false);
        setFocusableInTouchMode(false);

        // The animator is built with the duration value held at the time init() runs; setDuration
        // changes it.
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {

                progress = (float)animation.getAnimatedValue();
                EyelidView.this.invalidate();
            }
        });
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until the view has been attached to a window.
        if (hidden)
            return;
        float change;
        if (!fromFull)
            change = progress * getHeight();
        else
            change = (1 - progress) * getHeight();
        // Capped at half the height using integer division. For height 200 and progress 0.7,
        // change is 140 and is capped at 100; with fromFull the same progress gives about 60.
        change = change >= getHeight() / 2 ? getHeight() / 2 : change;
        canvas.drawRect(0, 0, getWidth(), change, paint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Shown and animated while in a window, as the loading dialog's indicator.
        hidden = false;
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Visibility pauses and resumes the animator only when autoAnimate is true.
        if (!autoAnimate)
            return;
        if (visibility == View.VISIBLE)
            animator.resume();
        else
            animator.pause();
    }

    public void setColor(final int color) {
        paint.setColor(color);
    }

    public void setDuration(final int duration) {
        this.duration = duration;
        // The existing animator is updated too, so the change applies after init.
        animator.setDuration(duration);
    }

    public void setFromFull(final boolean fromFull) {
        this.fromFull = fromFull;
    }
}
