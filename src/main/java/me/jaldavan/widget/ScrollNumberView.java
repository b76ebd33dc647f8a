/*
 * Shows an integer as a row of character cells. When the value changes while the window is
 * visible, each changed cell rolls: the old character slides and fades out while the new one
 * slides and fades in. setNumber turns the value into characters and picks a direction, setDigits
 * keeps the previous and new arrays, and animateRoll runs a 400 ms animator whose progress field
 * drawDigits and drawDigitTransition read each frame. A progress of -1 means no roll is in
 * progress.
 */
package me.jaldavan.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.Arrays;

import me.jaldavan.AppAttrs;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;

/**
 * 数字滚动
 */

public class ScrollNumberView extends View {

    private int textColor = 0xff222222;
    private float digitHeight;
    private char[] digits;
    private char[] oldDigits;
    private float digitWidth;
    private int currentNumber = 0;
    /**
     * Multiplier on digitHeight that sets both the clip half-height and the roll distance in
     * drawDigitTransition.
     */
    private float scale = 1.5f;
    /**
     * When set, character arrays are stored reversed, and index 0 is drawn at the right edge.
     */
    private boolean rightToLeft;
    private float textPadding;

    /**
     * -1 while idle, otherwise the animator's value between 0 and 1; after a roll it stays at its
     * end value.
     */
    private float progress = -1;
    private boolean visible = false;
    private Paint paint;
    ValueAnimator animator;
    /**
     * True for an increasing number; it swaps the slide direction and the fade factors in
     * drawDigitTransition.
     */
    private boolean reversed;
    public static final DecelerateInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();

    public ScrollNumberView(Context context) {
        this(context, null);
    }

    public ScrollNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The first draw shows a single 0 with no previous digits.
        digits = "0".toCharArray();

        initAttrs(context, attrs);
    }

    private void updateProgress(ValueAnimator valueAnimator) {
        progress = (float) valueAnimator.getAnimatedValue();
        invalidate();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        // Attributes are read by position in the styleable array: 0 right-to-left flag, 1 scale, 2
        // colour, 3 padding, 4 text size.
        TypedArray a = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.ScrollNumberView);

        textPadding = a.getDimension(3, DensityUtils.dpToPx(getContext(), 1.5f));
        scale = a.getFloat(1, scale);
        rightToLeft = a.getBoolean(0, false);

        textColor = a.getColor(2, textColor);
        float textSize = a.getDimension(4, DensityUtils.spToPx(getContext(), 13));

        a.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1f);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(textSize);

        Typeface typeface = ViewUtils.getCustomFont(getContext());
        if (typeface != null && !typeface.equals(paint.getTypeface())) {
            paint.setTypeface(typeface);
        }
    }

    private void drawDigits(Canvas canvas) {

        // Looping over the longer array lets cells that disappear, e.g. the third cell going from
        // 100 to 99, roll out.
        int maxDigits = digits.length;
        if (oldDigits != null && oldDigits.length > maxDigits) {
            maxDigits = oldDigits.length;
        }

        for (int i = 0; i < maxDigits; i++) {
            // Character 0 marks an empty cell past the end of an array.
            char newDigit = i >= digits.length ? 0 : digits[i];
            char oldDigit = (oldDigits == null || i >= oldDigits.length) ? 0 : oldDigits[i];

            if (progress >= 0 && oldDigit != newDigit) {
                canvas.save();
                // Cells are digitWidth + textPadding apart. E.g. width 20, padding 2, view width
                // 100: left-to-right cell 1 starts at 22, and right-to-left cell 0 starts at 100 -
                // 22 = 78. The y shift puts the origin on the baseline.
                canvas.translate(rightToLeft ? (getWidth() - (digitWidth + textPadding) * (i + 1)) : (digitWidth + textPadding) * i, digitHeight / 2);
                drawDigitTransition(canvas, oldDigit, newDigit, digitHeight * scale);
                canvas.restore();
            } else if (i < digits.length) {
                paint.setColor(textColor);
                canvas.drawText(digits, i, 1,
                        rightToLeft ? (getWidth() - (digitWidth + textPadding) * (i + 1)) : ((digitWidth + textPadding) * i),
                        digitHeight / 2,
                        paint);
            }
        }
    }

    private void drawDigitTransition(Canvas canvas, char oldDigit, char newDigit, float h) {
        // Nothing is drawn when both cells are empty.
        if (oldDigit <= 0 && newDigit <= 0) {
            return;
        }
        canvas.save();
        // Clips to one cell width and a band of height 2h, so characters that roll past it are
        // hidden.
        canvas.clipRect(0, -h - digitHeight / 2, digitWidth, h - digitHeight / 2);
        float reversedProgress = 1 - progress;

        // Decreasing (0 to 1): the old character moves from the baseline down to 1.3h as the new
        // one comes from -1.3h up to the baseline. Increasing swaps the positions and runs 1 to 0,
        // so characters move upward.
        float upPosition = progress * h * 1.3f;
        float downPosition = reversedProgress * -h * 1.3f;

        if (reversed) {
            float hh = downPosition;
            downPosition = upPosition;
            upPosition = hh;
        }
        if (oldDigit > 0) {
            // In both directions the old character's blend factor goes from 1 to 0 and the new
            // one's from 0 to 1.
            int oldColor = DensityUtils.blendColor(textColor, reversed ? progress : reversedProgress);
            paint.setColor(oldColor);
            canvas.drawText(String.valueOf(oldDigit), 0, upPosition, paint);
        }
        if (newDigit > 0) {
            int newColor = DensityUtils.blendColor(textColor, reversed ? reversedProgress : progress);
            paint.setColor(newColor);
            canvas.drawText(String.valueOf(newDigit), 0, downPosition, paint);
        }
        canvas.restore();
    }

    private void setDigits(char[] n, int di) {

        if (n == null) {
            return;
        }

        // Reverses the passed array in place, so the stored digits and the comparison below use
        // the reversed order.
        if (rightToLeft) {
            int start = 0;
            int end = n.length - 1;
            while (start < end) {
                char swap = n[end];
                n[end] = n[start];
                n[start] = swap;
                start++;
                end--;
            }
        }
        if (Arrays.equals(digits, n)) {
            return;
        }

        oldDigits = digits;
        digits = n;

        // Without a visible window or a direction, progress returns to -1 and the new digits are
        // drawn at once.
        if (!visible || di == 0) {
            reset();
            invalidate();
            return;
        }

        boolean animationType = di > 0;

        animateRoll(animationType);

    }

    private void measureDigits() {

        Paint.FontMetrics fm = paint.getFontMetrics();
        // digitHeight is half the font's line height, and every cell gets the width of "0".
        float h = fm.bottom - fm.top;
        float w0 = paint.measureText("0");
        digitWidth = w0;
        digitHeight = h / 2;

    }

    public void reset() {
        progress = -1;
        // progress is set to -1 before cancelling, so drawing falls back to static cells.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    public void setNumber(int n, boolean animation) {
        int direction = 0;
        if (animation) {
            // Any value not above the current one rolls downward; equal values are later dropped
            // in setDigits because the arrays match.
            direction = n > currentNumber ? 1 : -1;
        }
        currentNumber = n;

        char[] chars = String.valueOf(n).toCharArray();
        setDigits(chars, direction);
    }

    public void animateRoll(boolean animationType) {

        reset();

        reversed = animationType;

        // Increasing runs progress 1 to 0 and decreasing runs 0 to 1, matching the swap in
        // drawDigitTransition.
        float p = animationType ? 1.0f : 0f;
        animator = ValueAnimator.ofFloat(p, 1 - p);
        animator.setDuration(400);
        animator.setInterpolator(DECELERATE_INTERPOLATOR);
        animator.addUpdateListener(this::updateProgress);
        animator.start();
    }

    public int getCurrentNumber() {
        return currentNumber;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        reset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int r = canvas.save();
        paint.setColor(textColor);
        canvas.translate(0, getHeight() / 2);
        drawDigits(canvas);
        canvas.restoreToCount(r);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Digit metrics are measured here and again whenever setTextSize changes the paint.
        measureDigits();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // setDigits only animates while this is true; it stays false until the first window
        // visibility callback.
        visible = visibility == VISIBLE;
    }

    public void setTextPadding(float textPadding) {
        this.textPadding = textPadding;
        invalidate();
    }

    public void setTextSize(float textSize) {
        paint.setTextSize(textSize);
        measureDigits();
        invalidate();
    }

}
