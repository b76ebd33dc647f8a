/*
 * Draws a filled centre circle with faint rings spreading outward from it, on an 8-second loop and
 * without touch handling. onSizeChanged computes the radii and passes them to SizeChangeListener.
 * start, effective only once those radii are nonzero and the view is visible, builds an endless
 * ValueAnimator whose updates rewrite rings and curTolRadius and request redraws. stop ends the
 * animation and clears isRecording, while a hidden window only pauses it so it can restart when
 * shown.
 */
package me.jaldavan.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;

public class RippleHeadView extends View {

    private float rippleRadius;
    /**
     * Paint colour for the centre circle; as an ARGB int, -1 is opaque white.
     */
    private int rippleUnColor = -1;
    private int rippleColor = 0x99aab2bf;

    private int[] rings;
    private int ringsDiff;
    /**
     * start never resets this, so once the first full cycle has spread, every ring is eligible for
     * drawing on later runs.
     */
    private int curTolRadius;
    private float coreRadius;
    private float circleStrokeWidth;
    private ValueAnimator ripples;

    private Paint mPaint;
    private boolean isRecording = false;

    private SizeChangeListener sizeChange;

    public RippleHeadView(Context context) {
        this(context, null);
    }

    public RippleHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void updateRings(ValueAnimator valueAnimator) {
        Integer animatedValue = (Integer) valueAnimator.getAnimatedValue();
        for (int i = 0; i < rings.length; i++) {
            // Each ring sits at the same offset within its band plus one spacing per index; e.g.
            // ringsDiff 15, value 37: offset 7, radii 7, 22, 37 and so on outward.
            rings[i] = animatedValue % ringsDiff + i * ringsDiff;
        }
        if (animatedValue > curTolRadius) curTolRadius = animatedValue;
        invalidate();
    }


    private void init() {

        circleStrokeWidth = DensityUtils.dpToPx(getContext(), 1.5f);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(rippleUnColor);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * The rings array is kept, so the last frame's rings stay drawn on any later redraw until
     * start replaces the array.
     */
    private void stopAnimation() {
        if (ripples != null && ripples.isRunning()) {
            ripples.cancel();
            ripples = null;
        }
    }

    public void start() {
        if (ripples != null && ripples.isRunning()) {
            return;
        }
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        if (rippleRadius != 0 && ringsDiff != 0) {

            isRecording = true;

            // init rings
            rings = new int[(int) (rippleRadius / ringsDiff)];

            // The ring count is rippleRadius / ringsDiff rounded down; the animator covers that
            // many spacings, so each ring moves one band per cycle position.
            ripples = ValueAnimator.ofInt(0, rings.length * ringsDiff);
            ripples.setRepeatCount(ValueAnimator.INFINITE);
            ripples.setDuration(8000);
            ripples.setInterpolator(new LinearInterpolator());
            ripples.setRepeatMode(ValueAnimator.RESTART);
            ripples.addUpdateListener(this::updateRings);
            ripples.start();
        }
    }

    public void drawRipples(Canvas canvas) {
        if (rings != null) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(circleStrokeWidth);
            for (int i = 0; i < rings.length; i++) {
                int y = rings[i];
                // A ring is skipped only when its whole spacing band lies inside the core, which
                // is painted over it afterwards.
                if (y + ringsDiff < coreRadius) {
                    continue;
                }
                // 尚未扩散到的圆环不画
                if (y > curTolRadius + coreRadius + ringsDiff) {
                    continue;
                }

                // The opacity factor falls linearly to zero at the outer edge, with no further
                // scaling; e.g. rippleRadius 300, ringsDiff 15, ring at 135: 1 - 150/300 = 0.5.
                float f = 1.0f - (y + ringsDiff) / rippleRadius;

                if (f > 0) {
                    int color = DensityUtils.blendColor(rippleColor, f);
                    mPaint.setColor(color);
                    canvas.drawCircle(0, 0, y, mPaint);
                }
            }
        }
        // The centre circle is filled, and its radius includes one stroke width, so it covers the
        // inner rings.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(rippleUnColor);

        // 画圆出的线更粗
        mPaint.setStrokeWidth(2 * circleStrokeWidth);
        // 画一个中心圆
        canvas.drawCircle(0, 0, coreRadius + circleStrokeWidth, mPaint);
    }


    public void stop() {
        isRecording = false;
        stopAnimation();
    }

    public float getRadius() {
        return rippleRadius;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(getWidth() / 2, getHeight() / 2);
        drawRipples(canvas);
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = DensityUtils.dpToPx(getContext(), 40);
        int desiredHeight = desiredWidth;

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // wrap_content (AT_MOST) and exact sizes under 40 dp count as 0. If both sides are 0, the
        // result is 40 dp; otherwise the larger side is used for both, then capped at the screen
        // width. E.g. exact width 300 with AT_MOST height gives 300 by 300.
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY && widthSize < desiredWidth) {
            widthSize = 0;
        }
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY && heightSize < desiredHeight) {
            heightSize = 0;
        }
        if (heightSize == 0 && widthSize == 0) {
            heightSize = desiredHeight;
            widthSize = desiredWidth;
        } else {
            heightSize = Math.max(widthSize, heightSize);
            widthSize = heightSize;
        }

        heightSize = Math.min(ViewUtils.getScreenWidth(getContext()), heightSize);
        widthSize = heightSize;

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // E.g. a 600-pixel square, no padding, stroke 3 pixels: rippleRadius (600 - 3) / 2 =
        // 298.5.
        rippleRadius = (Math.min(w, h) - getPaddingLeft() - getPaddingRight() - circleStrokeWidth) / 2f;

        ringsDiff = DensityUtils.dpToPx(getContext(), 15);

        // 中心圆的半径
        coreRadius = 4 * rippleRadius / 7 - circleStrokeWidth;

        // coreRadius is 4/7 of rippleRadius minus the stroke; for 298.5 and a 3-pixel stroke that
        // is about 167.6. Both values reach the listener on every size change.
        if (sizeChange != null) sizeChange.onSizeChange(rippleRadius, coreRadius);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Hiding the window pauses the animator but keeps isRecording, so becoming visible again
        // restarts it.
        if (isRecording && visibility == VISIBLE) {
            start();
        } else {
            stopAnimation();
        }
    }

    public void setOnSizeChange(SizeChangeListener onSizeChange) {
        sizeChange = onSizeChange;
    }

    @Override
    public void setVisibility(int v) {
        super.setVisibility(v);
    }

    public interface SizeChangeListener {
        void onSizeChange(float rippleRadius, float coreRadius);
    }
}
