/*
 * A View that draws an animated round check box. onLayout derives the center, the stroke width and
 * three tick points from the measured size. onDraw paints an outer circle, an inner circle whose
 * radius is scaled by colorProgress, and a two-segment tick when checked. A click toggles with
 * animation: ValueAnimators change circleColor, colorProgress and circleScale, and the tick waits
 * animDuration before drawTick extends it one step per frame by reposting invalidates. setChecked
 * jumps to the end state on a posted message.
 */
package me.jaldavan.widget.check;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Checkable;

import me.jaldavan.AppAttrs;
import me.jaldavan.util.DensityUtils;

/**
 * Description: 有动画的复选框
 */
public class SmoothCheckBox extends View implements Checkable {
    private static final int DEFAULT_CHECKED_COLOR = Color.parseColor("#FF394151");
    private static final int DEFAULT_UNCHECKED_COLOR = Color.parseColor("#dadbda");

    private OnCheckedChangeListener checkedChangeListener;

    private boolean checked;
    /**
     * Gates the tick; it is false during an animated check until the delayed onTickComplete sets
     * it true.
     */
    private boolean drawingTick;

    protected int tickColor;
    protected int circleColor;
    protected int checkedColor;
    protected int uncheckedColor;

    protected int animDuration;
    /**
     * Multiplies the inner-circle radius: 1 draws the full inner disc (unchecked look), 0 hides it
     * and leaves the outer circle showing (checked look).
     */
    protected float colorProgress = 1f;
    protected float circleScale = 1f;

    /**
     * Length in px of the tick drawn so far, from 0 up to firstLineLength + secondLineLength.
     */
    protected float drawnLength;

    protected Point center;
    protected Point[] tickPoints;
    protected float firstLineLength;
    protected float secondLineLength;
    protected Path tickPath;
    protected Paint tickPaint;
    protected int strokeWidth;
    protected Paint circlePaint;
    protected Paint checkedPaint;

    protected int width;

    public SmoothCheckBox(Context context) {
        this(context, null);
    }

    public SmoothCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmoothCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SmoothCheckBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(attrs);
    }

    private int measureSize(int measureSpec) {
        int result;
        // Default size is 25 dp. EXACTLY uses the spec size; AT_MOST and UNSPECIFIED both take the
        // smaller of the default and the spec size, so a spec size of 0 yields 0.
        int defaultSize = DensityUtils.dp2px(getContext(), 25);
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch(specMode){
            case MeasureSpec.UNSPECIFIED:
                result = Math.min(defaultSize,specSize);
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(defaultSize,specSize);
                break;
            default:
                result = 0;
        }
        return result;
    }

    /**
     * Linear blend per RGB channel, truncated to int; alpha is not blended, and Color.rgb returns
     * an opaque color. Example: red 255 to 0 at ratio 0.25 gives 191.25, stored as 191.
     */
    private static int blendColor(int from, int to, float ratio) {
        final float inverseRatio = 1f - ratio;

        float r = Color.red(to) * ratio + Color.red(from) * inverseRatio;
        float g = Color.green(to) * ratio + Color.green(from) * inverseRatio;
        float b = Color.blue(to) * ratio + Color.blue(from) * inverseRatio;

        return Color.rgb((int) r, (int) g, (int) b);
    }

    private void resetAnimationState() {
        drawingTick = true;
        circleScale = 1f;
        // Checked: no inner disc and the full tick; unchecked: the full inner disc and no tick
        // length.
        colorProgress = isChecked() ? 0f : 1f;
        circleColor = isChecked() ? checkedColor : uncheckedColor;
        drawnLength = isChecked() ? firstLineLength + secondLineLength : 0f;
    }
    private void initAttributes(AttributeSet attrs){
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, AppAttrs.Styleable.SmoothCheckBox);
        // This local value (index 1) colors the tick stroke, while the field tickColor (index 2)
        // fills the inner circle and is used in the color blend.
        int tickColor = typedArray.getColor(1, Color.WHITE);
        animDuration = typedArray.getInt(4, 300);
        circleColor = typedArray.getColor(3,DEFAULT_UNCHECKED_COLOR);
        checkedColor = typedArray.getColor(0,DEFAULT_CHECKED_COLOR);
        this.tickColor = typedArray.getColor(2, Color.WHITE);
        // 0 here means no width was set, and onLayout then derives one from the measured width.
        strokeWidth = typedArray.getDimensionPixelSize(5, 0);
        typedArray.recycle();
        // Kept apart from circleColor because circleColor is overwritten during animations and
        // must be restored to this value.
        uncheckedColor = circleColor;

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setColor(tickColor);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(circleColor);

        checkedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        checkedPaint.setStyle(Paint.Style.FILL);
        checkedPaint.setColor(checkedColor);

        tickPath = new Path();
        center = new Point();

        tickPoints = new Point[3];
        tickPoints[0] = new Point();
        tickPoints[1] = new Point();
        tickPoints[2] = new Point();
        setOnClickListener(colorfulCheckBox -> onBoxClicked(colorfulCheckBox));
    }

    /**
     * The listener is called on every call, including when the value did not change.
     */
    private void applyChecked(boolean checked) {
        this.checked = checked;
        resetAnimationState();
        invalidate();

        if (checkedChangeListener != null) {
            checkedChangeListener.onCheckedChanged(SmoothCheckBox.this, this.checked);
        }
    }

    private void playCheckAnimation() {
        ValueAnimator fillColorAnim = ValueAnimator.ofFloat(1, 0);
        // With the default 300 this is 300 / 3 * 2 = 200 ms; colorProgress goes from 1 to 0,
        // shrinking the inner disc.
        fillColorAnim.setDuration(animDuration / 3 * 2);
        fillColorAnim.setInterpolator(new LinearInterpolator());
        fillColorAnim.addUpdateListener(animation -> onFadeToCheckedUpdate(animation));
        fillColorAnim.start();

        // The circle dips from scale 1 to 0.8 and back to 1 over the full duration.
        ValueAnimator bounceAnimator = ValueAnimator.ofFloat(1, 0.8f, 1);
        bounceAnimator.setDuration(animDuration);
        bounceAnimator.setInterpolator(new LinearInterpolator());
        bounceAnimator.addUpdateListener(animation -> onCircleBounceUpdate(animation));
        bounceAnimator.start();

        startTickAnimation();
    }

    private void playUncheckAnimation() {
        ValueAnimator fillColorAnim = ValueAnimator.ofFloat(0, 1);
        fillColorAnim.setDuration(animDuration);
        fillColorAnim.setInterpolator(new LinearInterpolator());
        fillColorAnim.addUpdateListener(animation -> onFadeToUncheckedUpdate(animation));
        fillColorAnim.start();

        ValueAnimator scaleAnim = ValueAnimator.ofFloat(1, 0.8f, 1);
        scaleAnim.setDuration(animDuration);
        scaleAnim.setInterpolator(new LinearInterpolator());
        scaleAnim.addUpdateListener(animation -> onCircleScaleUpdate(animation));
        scaleAnim.start();
    }

    private void startTickAnimation() {
        // Posted after animDuration ms; drawnLength was already reset to 0, so the tick then grows
        // from nothing.
        postDelayed(() -> onTickComplete(), animDuration);
    }

    private void onFadeToCheckedUpdate(ValueAnimator animation) {
        colorProgress = (float) animation.getAnimatedValue();
        // Ratio is 1 - colorProgress: progress 1 gives tickColor, 0 gives checkedColor, and 0.5
        // gives the midpoint of each channel.
        circleColor = blendColor(tickColor, checkedColor, 1 - colorProgress);
        postInvalidate();
    }

    private void onFadeToUncheckedUpdate(ValueAnimator animation) {
        colorProgress = (float) animation.getAnimatedValue();
        // Progress 0 gives checkedColor and 1 gives uncheckedColor.
        circleColor = blendColor(checkedColor, uncheckedColor, colorProgress);
        postInvalidate();
    }

    private void drawTick(Canvas canvas) {

        tickPath.reset();
        if (drawnLength < firstLineLength) {
            // Step is max(3, width / 20) px per frame; width 100 gives 5, width 40 gives 2 and so
            // 3.
            float step = (width / 20f) < 3 ? 3 : (width / 20f);
            drawnLength += step;
            // Linear interpolation from point 0 toward point 1 by drawnLength / firstLineLength;
            // the length is advanced before drawing, so the first frame already shows one step.
            float stopX = tickPoints[0].x + (tickPoints[1].x - tickPoints[0].x) * drawnLength / firstLineLength;
            float stopY = tickPoints[0].y + (tickPoints[1].y - tickPoints[0].y) * drawnLength / firstLineLength;
            tickPath.moveTo(tickPoints[0].x, tickPoints[0].y);
            tickPath.lineTo(stopX, stopY);
            canvas.drawPath(tickPath, tickPaint);
            if (drawnLength > firstLineLength) {
                drawnLength = firstLineLength;
            }
        } else {
            tickPath.moveTo(tickPoints[0].x, tickPoints[0].y);
            tickPath.lineTo(tickPoints[1].x, tickPoints[1].y);
            canvas.drawPath(tickPath, tickPaint);
            if (drawnLength < firstLineLength + secondLineLength) {
                float stopX = tickPoints[1].x + (tickPoints[2].x - tickPoints[1].x) * (drawnLength - firstLineLength) / secondLineLength;
                // Equal to p1.y + (p2.y - p1.y) * t, the same interpolation as for x.
                float stopY = tickPoints[1].y - (tickPoints[1].y - tickPoints[2].y) * (drawnLength - firstLineLength) / secondLineLength;
                tickPath.reset();
                tickPath.moveTo(tickPoints[1].x, tickPoints[1].y);
                tickPath.lineTo(stopX, stopY);
                canvas.drawPath(tickPath, tickPaint);
                // Uses integer division here: width 70 gives 3.5 on the first segment but 3 on
                // this one.
                float step = (width / 20) < 3 ? 3 : width / 20;
                drawnLength += step;
            } else {
                tickPath.reset();
                tickPath.moveTo(tickPoints[1].x, tickPoints[1].y);
                tickPath.lineTo(tickPoints[2].x, tickPoints[2].y);
                canvas.drawPath(tickPath, tickPaint);
            }
        }

        if (drawnLength < (firstLineLength + secondLineLength)) {
            // Each posted invalidate triggers another onDraw, which advances one step; the tick
            // grows frame by frame until it reaches full length.
            postDelayed(this::postInvalidate, 4);
        }

    }

    private void onBoxClicked(View view) {
        toggle();
    }

    private void onTickComplete() {
        drawingTick = true;
        postInvalidate();
    }

    private void onCircleScaleUpdate(ValueAnimator animation) {
        circleScale = (float) animation.getAnimatedValue();
        postInvalidate();
    }

    private void onCircleBounceUpdate(ValueAnimator animation) {
        circleScale = (float) animation.getAnimatedValue();
        postInvalidate();
    }

    protected void drawInnerCircle(Canvas canvas) {
        checkedPaint.setColor(tickColor);
        // The inner disc leaves a ring of strokeWidth; for width 100 and stroke 10 the radius is
        // 40 * colorProgress.
        float checkedRadius = (center.x - strokeWidth) * colorProgress;
        canvas.drawCircle(center.x, center.y, checkedRadius, checkedPaint);
    }

    public void setCheckedAnimated(boolean checkedAnimated, boolean animate) {
        // Same state: falls to setChecked, which posts a redraw and a listener call.
        if (checkedAnimated == checked) {
            setChecked(checkedAnimated);
            return;
        }

        if (animate) {
            // Hides the tick and restarts its length so it is redrawn from zero after the delay.
            drawingTick = false;
            checked = checkedAnimated;
            drawnLength = 0;
            if (checkedAnimated) {
                playCheckAnimation();
            } else {
                playUncheckAnimation();
            }
            if (checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(this, this.checked);
            }
        } else {
            setChecked(checkedAnimated);
        }
    }

    protected void drawOuterCircle(Canvas canvas) {
        circlePaint.setColor(circleColor);
        // The radius comes from center.x, so for a non-square size it follows half the width.
        canvas.drawCircle(center.x, center.y, center.x * circleScale, circlePaint);
    }

    protected void drawTickIfChecked(Canvas canvas) {
        if (drawingTick && isChecked()) {
            drawTick(canvas);
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawOuterCircle(canvas);
        drawInnerCircle(canvas);
        drawTickIfChecked(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        width = getMeasuredWidth();
        // Stroke width: 0 becomes width / 10, capped at width / 5, floored at 3. Width 100 unset
        // gives 10, set to 30 gives 20, width 20 unset gives 3. The result is written back, so
        // later layouts start from this value instead of 0.
        strokeWidth = strokeWidth == 0 ? getMeasuredWidth() / 10 : strokeWidth;
        strokeWidth = strokeWidth > getMeasuredWidth()/5 ? getMeasuredWidth()/5 : strokeWidth;
        strokeWidth = strokeWidth >= 3 ? strokeWidth : 3;
        center.x = width / 2;
        center.y = getMeasuredHeight() / 2;
        // Tick points on a 30-unit grid, (7,14), (13,20) and (22,10), scaled by width/30 and
        // height/30. At 60x60 they are (14,28), (26,40) and (44,20), giving segment lengths of
        // about 16.97 and 26.91.
        tickPoints[0].x = Math.round(getMeasuredWidth() / 30f * 7f);
        tickPoints[0].y = Math.round(getMeasuredHeight() / 30f * 14f);
        tickPoints[1].x = Math.round(getMeasuredWidth() / 30f * 13f);
        tickPoints[1].y = Math.round(getMeasuredHeight() / 30f * 20f);
        tickPoints[2].x = Math.round(getMeasuredWidth() / 30f * 22f);
        tickPoints[2].y = Math.round(getMeasuredHeight() / 30f * 10f);
        firstLineLength = (float) Math.sqrt(Math.pow(tickPoints[1].x - tickPoints[0].x, 2) +
                Math.pow(tickPoints[1].y - tickPoints[0].y, 2));
        secondLineLength = (float) Math.sqrt(Math.pow(tickPoints[2].x - tickPoints[1].x, 2) +
                Math.pow(tickPoints[2].y - tickPoints[1].y, 2));
        tickPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureSize(widthMeasureSpec), measureSize(heightMeasureSpec));
    }

    @Override
    public void setChecked(boolean checked) {
        // The state is stored at once; the redraw and listener call are posted and use the state
        // current when the message runs. The listener always fires.
        this.checked = checked;
        post(() -> applyChecked(isChecked()));
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    @Override
    public void toggle() {
        // Animates and notifies the listener through setCheckedAnimated, unlike setChecked.
        setCheckedAnimated(!isChecked(), true);
    }

    public interface OnCheckedChangeListener {
        /**
         * Called when the checked state of a Button has changed.
         *
         * @param checkable The button view whose state has changed.
         * @param isChecked The new checked state of checkable button.
         */
        void onCheckedChanged(Checkable checkable, boolean isChecked);
    }

}
