/*
 * Draws a countdown board centred in a square view: a dashed ring, a title above, a hint below,
 * two rules and a row of time characters whose changed digits flip in. setCurrentTime keeps the
 * old characters in previousTime and, while the window is visible, starts a 400 ms animator. Its
 * updates write animProgress and invalidate, and drawLabels then routes each changed digit through
 * drawFlipDigit. Text size and slot width come from the ring radius in onSizeChanged, based on the
 * nine-character placeholder, and every later time string must keep that length.
 */
package me.jaldavan.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.Arrays;

import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;

public class TimeBoardView extends View {

    /**
     * Its nine characters set both the initial row and the text size, since the diameter is
     * divided among them.
     */
    private final  String        placeholderTime = "00h00m00s";
    private        float         textSize;
    private        int           textColor       = 0xFF222222;

    ValueAnimator animator;
    private float charWidth;

    private String title       = "每天邂逅缘分";
    private String hint        = "之后不见不散";
    private float  gap;//间隔

    private int                     ringColor = 0xEC394151;
    private Paint                   ringPaint, titlePaint, digitPaint;
    private float                   radius;
    private float                   strokeWidth;
    private DashPathEffect          dashEffect;
    private char[]                  currentTime = placeholderTime.toCharArray();
    /**
     * Null until the first accepted change; flips are drawn only when it has the same length as
     * currentTime.
     */
    private char[]                  previousTime;
    private boolean                 needAnim    = false;
    private float                   halfTextHeight;
    /**
     * -1 means no flip is drawn. During the animator it runs from 0 to 1, and it stays at 1
     * afterwards until resetAnim.
     */
    private float                   animProgress= -1;
    private int width, height;

    public TimeBoardView(Context context) {
        this(context, null);
    }

    public TimeBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void onAnimUpdate(ValueAnimator animation) {
        animProgress = (float) animation.getAnimatedValue();
        invalidate();
    }

    /**
     * Runs in a canvas already translated to the glyph's left edge and baseline. The clip keeps x
     * in 0..size and y in -size..0.1 * size, so text pushed below the baseline barely shows. The
     * old digit moves down by size * p while fading, and the new one drops from -size * (1 - p) to
     * 0. At p = 0.5 with size 28 they sit at 14 and -14, and at p = 1 only the new digit is drawn,
     * exactly at the baseline.
     */
    private void drawFlipDigit(Canvas canvas, char prev_i, char current_i, float size) {
        float flipHeight = .1f;
        digitPaint.setTextSize(textSize);

        canvas.save();
        canvas.clipRect(0, -size, size, size * flipHeight);
        if (animProgress != 1) {//draw prev
            digitPaint.setColor(DensityUtils.adjustAlpha(textColor, 1 - animProgress));
            canvas.drawText(prev_i + "", 0, size * (animProgress),
                    digitPaint);
        }
        digitPaint.setColor(textColor);
        canvas.drawText(current_i + "", 0, size * (1 - animProgress) * -1,
                digitPaint);
        canvas.restore();
    }

    /**
     * The title is drawn at three fifths of the digit size, three gaps above the row; the hint is
     * drawn at one third of it, two gaps below.
     */
    private void drawLabels(Canvas canvas) {
        titlePaint.setTextSize(textSize * 3 / 5);
        canvas.drawText(title, 0, -halfTextHeight - gap * 3, titlePaint);

        titlePaint.setTextSize(textSize / 3);
        canvas.drawText(hint, 0, halfTextHeight + gap * 2, titlePaint);

        final int count = currentTime.length;
        // This centers the row. For example, 9 glyphs at 20px give an offset of 90px, so glyph 0
        // starts at -90 and glyph 8 ends at +90.
        float offset = charWidth * count * .5f;
        for (int i = 0; i < count; i++) {
            char c = currentTime[i];
            digitPaint.setColor(textColor);
            // Unit letters are drawn at one third size and never go through the flip path, even
            // when they change.
            if (c == 'h' || c == 'm' || c == 's') {
                digitPaint.setTextSize(textSize / 3);
            } else {
                // A digit flips only when an animation value exists, the previous row has the same
                // length and this slot changed. The text size is reset in the static branch
                // because the unit letters and drawFlipDigit both change it on the shared paint.
                if (animProgress >= 0 && previousTime != null && previousTime.length == count &&
                            previousTime[i] != c) {
                    //draw anim
                    canvas.save();
                    canvas.translate(charWidth * i - offset, halfTextHeight / 2);
                    drawFlipDigit(canvas, previousTime[i], c, charWidth * 1.4f);
                    canvas.restore();
                    continue;
                } else
                    digitPaint.setTextSize(textSize);
            }
            // Draws one character at the slot's left edge (LEFT alignment), with its baseline
            // halfTextHeight / 2 below the centre, the same spot the flip path reaches at p = 1.
            canvas.drawText(currentTime, i, 1, charWidth * i - offset, halfTextHeight / 2, digitPaint);
        }
    }

    /**
     * The ring uses a dash of 4dp on and 2dp off with phase 1, and a stroke of half a dp.
     * titlePaint also draws the rules in drawRing. Custom fonts are applied only when the utility
     * returns one that differs from the paint's current typeface. textSize is not set here and
     * stays 0 until onSizeChanged.
     */
    private void initPaints() {
        float intervals[] = new float[]{DensityUtils.dp2px(getContext(), 4), DensityUtils.dp2px(getContext(), 2)};
        dashEffect = new DashPathEffect(intervals, 1);

        strokeWidth = DensityUtils.dp2px(getContext(), 1) / 2;

        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setDither(true);
        ringPaint.setColor(ringColor);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setPathEffect(dashEffect);

        titlePaint = new Paint();
        titlePaint.setAntiAlias(true);
        titlePaint.setDither(true);
        titlePaint.setColor(textColor);
        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setStrokeWidth(1);
        titlePaint.setTextAlign(Paint.Align.CENTER);

        Typeface typeface = ViewUtils.getCustomFont(getContext());
        if (typeface != null && !typeface.equals(titlePaint.getTypeface())) {
            titlePaint.setTypeface(typeface);
        }

        digitPaint = new Paint();
        digitPaint.setAntiAlias(true);
        digitPaint.setDither(true);
        digitPaint.setColor(textColor);
        digitPaint.setStyle(Paint.Style.FILL);
        digitPaint.setStrokeWidth(1);
        digitPaint.setTextAlign(Paint.Align.LEFT);

        typeface = ViewUtils.getNumberFont(getContext());
        if (typeface != null && !typeface.equals(digitPaint.getTypeface())) {
            digitPaint.setTypeface(typeface);
        }

        gap = DensityUtils.dp2px(getContext(), 10);
    }

    /**
     * Fits the nine placeholder characters across the diameter: radius 90 gives a size of 180 / 9
     * = 20. charWidth is the placeholder's measured width divided by nine, used as a fixed slot
     * for every character. halfTextHeight is half the top-to-bottom font extent at that size.
     */
    private void updateTextMetrics() {
        float testSize = radius * 2 / placeholderTime.length();
        digitPaint.setTextSize(testSize);
        Paint.FontMetrics metrics = digitPaint.getFontMetrics();
        float height = (metrics.bottom - metrics.top);
        charWidth = digitPaint.measureText(placeholderTime) / placeholderTime.length();
        halfTextHeight = height / 2;
        textSize = testSize;
    }

    /**
     * Resets animProgress and cancels first, builds the animator only once, and restarts it from 0
     * on each call, so a quick second change replays the flip against the newer previousTime.
     */
    public void startFlipAnim() {
        resetAnim();

        if (animator == null) {
            animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(400);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(this::onAnimUpdate);
        }
        animator.start();
    }

    /**
     * Expects the origin at the view's centre, as set in onDraw. The rules reach three quarters of
     * the radius on each side, one gap above the row top and one gap below twice halfTextHeight.
     */
    public void drawRing(Canvas canvas) {
        canvas.drawCircle(0, 0, radius, ringPaint);
        canvas.drawLine(-radius * 3 / 4, -halfTextHeight - gap, radius * 3 / 4, -halfTextHeight - gap, titlePaint);
        canvas.drawLine(-radius * 3 / 4, halfTextHeight * 2 + gap, radius * 3 / 4, halfTextHeight * 2 + gap, titlePaint);
    }

    /**
     * With animProgress at -1, drawLabels draws every digit statically.
     */
    public void resetAnim() {
        animProgress = -1;
        if (animator != null && animator.isRunning()) animator.cancel();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        resetAnim();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(getWidth() / 2, getHeight() / 2);
        drawRing(canvas);
        drawLabels(canvas);
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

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

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The radius subtracts horizontal padding and the stroke, so 200x200 with no padding and a
        // 1px stroke gives 99.5. The text metrics depend on the radius, so they are recomputed
        // here.
        super.onSizeChanged(w, h, oldw, oldh);
        height = h - getTop() - getPaddingBottom();
        width = w - getPaddingLeft() - getPaddingRight();
        radius = (Math.min(w, h) - getPaddingLeft() - getPaddingRight() - strokeWidth) / 2;
        updateTextMetrics();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // needAnim follows window visibility, so a value given to setNeedAnim lasts only until the
        // next change. While the window is hidden, new times redraw without flipping.
        super.onWindowVisibilityChanged(visibility);
        needAnim = (visibility == VISIBLE);
    }

    /**
     * Formats through StringUtils.formatCountdown; the result is kept only if it matches the
     * current row length.
     */
    public void setCurrentTime(long leftTime) {
        setCurrentTime(StringUtils.formatCountdown(leftTime, null).toCharArray());
    }

    public void setCurrentTime(String text) {
        setCurrentTime(text.toCharArray());
    }

    /**
     * Ignores null, unchanged and different-length input. Otherwise the old array becomes
     * previousTime, the given array is stored as is, and the view either flips or simply redraws.
     */
    public void setCurrentTime(char[] currentTime) {
        if (currentTime == null) return;
        if (Arrays.equals(this.currentTime, currentTime)) return;
        if (currentTime.length != this.currentTime.length) return;

        previousTime = this.currentTime;
        this.currentTime = currentTime;
        if (needAnim) {
            startFlipAnim();
        } else invalidate();
    }

    /**
     * A null hint is ignored. There is no invalidate, so new text shows at the next draw.
     */
    public void setHint(String hint) {
        if (hint != null) this.hint = hint;
    }

    public void setNeedAnim(boolean needAnim) {
        this.needAnim = needAnim;
    }

    /**
     * A null title is ignored, and like the hint the new title shows at the next draw.
     */
    public void setTitle(String title) {
        if (title != null) this.title = title;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }
}
