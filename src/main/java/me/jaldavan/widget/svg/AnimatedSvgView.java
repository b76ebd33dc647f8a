/*
 * Parses SVG path strings once in setPaths, then on each draw scales them into the padded area and
 * strokes the first progress fraction of every contour. progress is the only state the animator
 * changes. start, reset and detaching each cancel any running animator, so at most one runs at a
 * time.
 */
package me.jaldavan.widget.svg;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.support.annotation.Nullable;
import android.support.v4.graphics.PathParser;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws SVG path data as a stroke traced from its start: {@link #setProgress(float)} shows that
 * fraction of every path, {@link #start()} traces it over and over until {@link #reset()}.
 * The paths are scaled to fit the view, keeping their aspect ratio, and centred.
 */
public class AnimatedSvgView extends View {

    private final List<Path> paths = new ArrayList<>();
    private final Path segment = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private int viewportWidth;
    private int viewportHeight;
    private float progress;
    private ValueAnimator animator;

    public AnimatedSvgView(Context context) {
        this(context, null);
    }

    public AnimatedSvgView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The stroke width is 2dp in pixels, for example 6 px at density 3.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.GRAY);
    }

    /**
     * @param pathData      SVG path strings
     * @param viewportWidth width of the coordinate space the paths are drawn in
     */
    public void setPaths(String[] pathData, int viewportWidth, int viewportHeight) {
        paths.clear();
        if (pathData != null) {
            for (String data : pathData) {
                // Strings are parsed here rather than per frame, and paths keep the order of
                // pathData.
                paths.add(PathParser.createPathFromPathData(data));
            }
        }
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        invalidate();
    }

    public void setProgress(float progress) {
        // Clamped to the range 0 to 1: 1.4 becomes 1, and -0.2 becomes 0, which draws nothing.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public void start() {
        // Cancels any earlier animator first, so calling start twice leaves one running.
        reset();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1200);
        animator.setInterpolator(new LinearInterpolator());
        // Repeats from 0 to 1 every 1200 ms without end, until reset or detaching cancels it.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(animation -> setProgress((float) animation.getAnimatedValue()));
        animator.start();
    }

    public void reset() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        setProgress(0f);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the animator from calling setProgress on a view that is no longer attached.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress <= 0f || paths.isEmpty() || viewportWidth <= 0 || viewportHeight <= 0) {
            return;
        }
        float stroke = paint.getStrokeWidth();
        // The stroke width is subtracted so that half a stroke fits on each side of the scaled
        // paths.
        float availW = getWidth() - getPaddingLeft() - getPaddingRight() - stroke;
        float availH = getHeight() - getPaddingTop() - getPaddingBottom() - stroke;
        // Taking the smaller ratio keeps the aspect ratio. Example: 302 x 70 of free space for a
        // 151 x 35 viewport gives a scale of 2.
        float scale = Math.min(availW / viewportWidth, availH / viewportHeight);
        if (scale <= 0) {
            return;
        }
        matrix.setScale(scale, scale);
        // Splits the leftover space equally to centre the paths. Example: width 400 with no
        // padding and a scaled width of 302 gives an x offset of 49.
        matrix.postTranslate(getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - viewportWidth * scale) / 2,
                getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - viewportHeight * scale) / 2);
        for (Path path : paths) {
            // Works on a copy, because transform changes the path in place and the stored paths
            // would otherwise be scaled again on every draw.
            Path scaled = new Path(path);
            scaled.transform(matrix);
            PathMeasure measure = new PathMeasure(scaled, false);
            // PathMeasure starts on the first contour, and the do-while draws it before moving on.
            // Each subpath is therefore traced by the same fraction of its own length.
            do {
                segment.reset();
                measure.getSegment(0, measure.getLength() * progress, segment, true);
                canvas.drawPath(segment, paint);
            } while (measure.nextContour());
        }
    }
}
