/*
 * Non-editable EditText that reveals its text one character at a time, fading each in. An infinite
 * restarting animator runs progress from 0 to 100, and each character owns a slice of charStep =
 * 100 / length. onDraw paints the characters whose slice has passed fully opaque, and the current
 * one with alpha proportional to how far through its slice progress is. The text, its length, size
 * and color are captured once in init; the start position and baseline are set in onSizeChanged.
 */
package com.pelsanix.snr.loading;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;

@SuppressLint("AppCompatCustomView")
public class GraduallyTextView extends EditText {

    private Paint paint;
    private float charStep;
    private int textLength;
    private CharSequence text;
    private float startX;
    private int baseline = 0;
    private boolean hidden = true;
    private float progress;

    private int duration = 2000;
    private boolean autoAnimate;
    private ValueAnimator animator;

    public GraduallyTextView(final Context context) {
        super(context);
        init();
    }

    public GraduallyTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GraduallyTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        setBackground(null);
        setCursorVisible(false);
        setFocusable(false);
        setEnabled(false);
        // Focus, cursor and input are turned off, so the view acts only as a label.
        setFocusableInTouchMode(false);

        animator = ValueAnimator.ofFloat(0f, 100f).setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {

                progress = (float)animation.getAnimatedValue();
                GraduallyTextView.this.invalidate();
            }
        });
        // onDraw draws the text a character at a time, in the view's own text size and color; the
        // view's own drawing of it is made transparent.
        text = getText();
        textLength = text.length();
        // For a 4-character text charStep is 25. For empty text it is infinity, so progress /
        // charStep is 0 and onDraw draws nothing.
        charStep = 100f / textLength;
        paint.setTextSize(getTextSize());
        paint.setColor(getCurrentTextColor());
        setTextColor(Color.TRANSPARENT);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The text is centred, on the same baseline as the fading character.
        startX = (w - getPaint().measureText(String.valueOf(text))) / 2;
        baseline = h / 2;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        hidden = false;
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (hidden)
            return;
        paint.setAlpha(255);
        // Example with charStep 25 and progress 60: the first 2 characters are drawn opaque, and
        // the third gets alpha (10 / 25) * 255 = 102, placed after the measured width of the first
        // two.
        if (progress / charStep >= 1)
            canvas.drawText(String.valueOf(text), 0, (int) (progress / charStep), startX, baseline, paint);
        paint.setAlpha((int) ((progress % charStep) / charStep * 255f));
        int curPos = (int) (progress / charStep);
        // At progress 100, curPos equals textLength, so only the full opaque text is drawn.
        if (curPos < textLength)
            canvas.drawText(String.valueOf(text.charAt(curPos)), 0, 1, startX + getPaint().measureText(String.valueOf(text.subSequence(0, curPos))), getHeight() / 2, paint);

    }

    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (!autoAnimate)
            return;
        if (visibility == View.VISIBLE)
            animator.resume();
        else
            animator.pause();
    }


    public void setDuration(final int duration) {
        this.duration = duration;
        // The existing animator is updated too, so the change applies after init.
        animator.setDuration(duration);
    }
}
