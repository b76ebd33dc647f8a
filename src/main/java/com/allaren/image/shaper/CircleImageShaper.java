/*
 * Draws an image clipped to a circle inscribed in the bounds and, when the stroke width is above
 * zero, a ring over its edge whose paint is built on the first draw and kept until setStroke
 * changes the stroke.
 */
package com.allaren.image.shaper;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A circle inscribed in the bounds, with an optional stroke around it.
 */
public class CircleImageShaper implements ImageShaper {

    private int strokeColor;
    private int strokeWidth;
    private Paint strokePaint;

    public CircleImageShaper setStroke(int color, int width) {
        this.strokeColor = color;
        this.strokeWidth = width;
        // Drops the cached paint so the next draw builds one with the new colour and width.
        this.strokePaint = null;
        return this;
    }

    /**
     * A separate shaper with the same stroke, so one view's stroke stays its own.
     */
    public CircleImageShaper copy() {
        return new CircleImageShaper().setStroke(strokeColor, strokeWidth);
    }

    @Override
    public void draw(Canvas canvas, Paint paint, Rect bounds) {
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
        if (strokeWidth > 0) {
            if (strokePaint == null) {
                strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setColor(strokeColor);
                strokePaint.setStrokeWidth(strokeWidth);
            }
            // A stroke is centred on its path, so shrinking the radius by half the width keeps the
            // ring inside the bounds: in 100x80 bounds with width 4 the ring spans radius 36 to
            // 40.
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius - strokeWidth / 2f, strokePaint);
        }
    }
}
