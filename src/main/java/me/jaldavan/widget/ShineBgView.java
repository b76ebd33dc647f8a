/*
 * Draws a burst of two rings of ten dots each around the view's centre, driven by one progress
 * value. setCurrentProgress recomputes ring radii, dot sizes, paint colors and alphas through the
 * update methods and then queues a redraw. onDraw only reads those fields, so the updates must run
 * before a frame is drawn. onSizeChanged derives the centre, padding and the outer and inner radii
 * that the update methods scale against; until it runs, all of them are zero. Four shared paints
 * are cycled across the dots, shifted by one between the two rings.
 */
package me.jaldavan.widget;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;

/**
 * 闪光背景动画：两圈随进度旋转、扩散并淡出的圆点
 */
public class ShineBgView extends View {

    /**
     * Fill paints shared by both rings: dot i uses paints[i % 4] in the first ring and paints[(i +
     * 1) % 4] in the second, so neighbouring dots cycle through them.
     */
    private final Paint[] paints = new Paint[4];

    private int centerX;
    private int centerY;

    private float padding;

    private float currentProgress = 0.0f;

    private float outerRadius;

    private float innerRadius;

    private float firstRingRadius = 0.0f;

    private float firstDotRadius = 0.0f;

    private float secondDotRadius = 0.0f;

    private float secondRingRadius = 0.0f;

    private ArgbEvaluator colorEvaluator = new ArgbEvaluator();

    public ShineBgView(Context context) {
        super(context);

        initPaints();
    }

    public ShineBgView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    public ShineBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints();
    }

    /**
     * Called from every constructor so the array is never null when drawing; colors and alphas are
     * assigned later by updateColors and updateAlphas.
     */
    private void initPaints() {
        for (int i = 0; i < paints.length; i++) {
            paints[i] = new Paint();
            paints[i].setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Places ten dots 36 degrees apart (360 / 10 in integer math) on a circle of firstRingRadius,
     * turned by currentProgress * 10 degrees, so the ring rotates 10 degrees over progress 0 to 1;
     * dot 2 at progress 0.5 sits at 72 + 5 = 77 degrees. Coordinates are truncated to int before
     * drawing.
     */
    private void drawFirstRing(Canvas canvas) {
        int dotCount = 10;
        for (int i = 0; i < dotCount; i++) {
            int x0 = (int) (centerX + firstRingRadius
                                      * Math.cos(((i * (360 / dotCount)) + (currentProgress * 10)) * Math.PI / 180));
            int y0 = (int) (centerY + firstRingRadius
                                      * Math.sin(((i * (360 / dotCount)) + (currentProgress * 10)) * Math.PI / 180));
            canvas.drawCircle(x0, y0, firstDotRadius, paints[i % paints.length]);
        }
    }

    /**
     * The radius goes through mapRange for progress below 0.3 and stays at innerRadius from then
     * on. Dot size holds at padding below 0.2, then follows two further mapRange segments with the
     * bounds given in the calls, the last one ending at 0.0 for progress 1.0.
     */
    private void updateSecondRing() {
        if (currentProgress < 0.3f) {
            secondRingRadius = (float) DensityUtils.mapRange(currentProgress, 0, 0.3f, 0, innerRadius);
        } else {
            secondRingRadius = innerRadius;
        }
        if (currentProgress < 0.2) {
            secondDotRadius = padding;
        } else if (currentProgress < 0.6) {
            secondDotRadius = (float) DensityUtils.mapRange(currentProgress, 0.2f, 0.5d, padding, 0.3d * padding);
        } else {
            secondDotRadius = (float) DensityUtils.mapRange(currentProgress, 0.5d, 1.0d, 0.2f * padding, 0.0d);
        }
    }

    /**
     * Same layout as the first ring, but each dot starts 10 degrees behind its slot and turns half
     * as fast, so dot 0 moves from -10 to -5 degrees over the animation. It is drawn after the
     * first ring, so it lies on top.
     */
    private void drawSecondRing(Canvas canvas) {
        int dotCount = 10;
        for (int i = 0; i < dotCount; i++) {
            int x0 = (int) (centerX + secondRingRadius
                                      * Math.cos(((i * (360 / dotCount) - 10) + (currentProgress * 5)) * Math.PI / 180));
            int y0 = (int) (centerY + secondRingRadius
                                      * Math.sin(((i * (360 / dotCount) - 10) + (currentProgress * 5)) * Math.PI / 180));
            canvas.drawCircle(x0, y0, secondDotRadius, paints[(i + 1) % paints.length]);
        }
    }

    /**
     * The radius covers two segments: up to 0.3 the mapRange output spans 0 to 80% of outerRadius,
     * then from 0.3 to 1.0 it spans 80% to 100%. With outerRadius 80 that is 0 to 64, then 64 to
     * 80. Dot size holds at padding until 0.7 and then goes through mapRange toward 0 at 1.0.
     */
    private void updateFirstRing() {
        if (currentProgress < 0.3f) {
            firstRingRadius = (float) DensityUtils.mapRange(currentProgress, 0, 0.3f, 0, outerRadius * 0.8f);
        } else {
            firstRingRadius = (float) DensityUtils.mapRange(currentProgress, 0.3f, 1.0d, outerRadius * 0.8f, outerRadius);
        }
        if (currentProgress < 0.7) {
            firstDotRadius = padding;
        } else {
            firstDotRadius = (float) DensityUtils.mapRange(currentProgress, 0.7f, 1.0d, padding, 0.0d);
        }
    }

    /**
     * Splits progress into two halves, each turned into a 0..1 fraction by mapRange for
     * ArgbEvaluator, and writes the result into all four paints. setColor also sets the alpha
     * byte, which updateAlphas then replaces.
     */
    private void updateColors() {
        float progress;
        if (currentProgress < 0.5f) {
            progress = (float) DensityUtils.mapRange(currentProgress, 0.0d, 0.5d, 0, 1);
            paints[0].setColor((int) colorEvaluator.evaluate(progress, 0xFFF7523C, 0xFFF7523C));
            paints[1].setColor((int) colorEvaluator.evaluate(progress, 0xFFF7523C, 0xFFF7523C));
            paints[2].setColor((int) colorEvaluator.evaluate(progress, 0xFFF7523C, 0xFFF7523C));
            paints[3].setColor((int) colorEvaluator.evaluate(progress, 0xFFF7523C, 0xFFF7523C));
        } else {
            progress = (float) DensityUtils.mapRange(currentProgress, 0.5d, 1.0d, 0, 1);
            paints[0].setColor((int) colorEvaluator.evaluate(progress, 0xFFF7523C, 0xFFF7523C));
            paints[1].setColor((int) colorEvaluator.evaluate(progress, 0xFFF7523C, 0xFFF7523C));
            paints[2].setColor((int) colorEvaluator.evaluate(progress, 0xFFF7523C, 0xFFF7523C));
            paints[3].setColor((int) colorEvaluator.evaluate(progress, 0xFFF7523C, 0xFFF7523C));
        }
    }

    /**
     * The clamp holds the input at 0.6 for earlier progress, so the dots keep the value mapped for
     * 0.6 (255) until then. The fade runs only between 0.6 and 1.0, ending at the 0 given for 1.0.
     */
    private void updateAlphas() {
        float progress = (float) DensityUtils.clamp(currentProgress, 0.6f, 1.0d);
        int alpha = (int) DensityUtils.mapRange(progress, 0.6f, 1.0d, 255, 0);
        paints[0].setAlpha(alpha);
        paints[1].setAlpha(alpha);
        paints[2].setAlpha(alpha);
        paints[3].setAlpha(alpha);
    }

    public float getCurrentProgress() {
        return currentProgress;
    }

    /**
     * Draws only from state prepared by setCurrentProgress, first ring first.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawFirstRing(canvas);
        drawSecondRing(canvas);
    }

    /**
     * Produces a square. A dimension counts only in UNSPECIFIED mode, or in EXACTLY mode when it
     * is at least 40dp. The larger counted side wins, 40dp is used when neither counts, and the
     * result is capped at the screen width. For example, EXACTLY 300px by AT_MOST gives 300x300,
     * and wrap_content on both sides gives a 40dp square.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int minWidth = DensityUtils.dp2px(this.getContext(), 40);

        int dimenWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);

        int dimenHeight = MeasureSpec.getSize(heightMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        if (modeWidth == MeasureSpec.AT_MOST || (modeWidth == MeasureSpec.EXACTLY && dimenWidth < minWidth)) {
            dimenWidth = 0;
        }
        if (modeHeight == MeasureSpec.AT_MOST || (modeHeight == MeasureSpec.EXACTLY && dimenHeight < minWidth)) {
            dimenHeight = 0;
        }

        int l;
        if (dimenWidth != 0 || dimenHeight != 0) {
            l = Math.max(dimenWidth, dimenHeight);
        } else {
            l = minWidth;
        }
        int v = Math.min(ViewUtils.getScreenWidth(getContext()), l);
        setMeasuredDimension(v, v);
    }

    /**
     * Only the width feeds the radii: with w = 200 and padding 10px, outerRadius is 100 - 20 = 80
     * and innerRadius is 72. The view is measured square, so centerY normally equals centerX.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        centerX = w / 2;
        centerY = h / 2;

        padding = DensityUtils.dp2px(getContext(), 5);
        outerRadius = centerX - padding * 2;
        innerRadius = outerRadius * 0.9f;
    }

    /**
     * Entry point for animation. updateColors runs before updateAlphas so the explicit alpha wins.
     * postInvalidate only schedules the redraw and may be called from a non-UI thread.
     * ShineLayoutView feeds values from 0 to 1 here.
     */
    public void setCurrentProgress(float currentProgress) {
        this.currentProgress = currentProgress;
        updateSecondRing();
        updateFirstRing();
        updateColors();
        updateAlphas();
        postInvalidate();
    }
}
