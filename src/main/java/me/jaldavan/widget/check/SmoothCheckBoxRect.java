/*
 * Draws the check box with rounded-square shapes instead of circles, while the parent class keeps
 * its animation state and paints. Both shapes are square rectangles centred on center, and their
 * half-size grows with the parent's progress values.
 */
package me.jaldavan.widget.check;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * 带rect边框的复选
 */
public class SmoothCheckBoxRect extends SmoothCheckBox {


    public SmoothCheckBoxRect(Context context) {
        super(context);
    }

    public SmoothCheckBoxRect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmoothCheckBoxRect(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void drawInnerCircle(Canvas canvas) {
        checkedPaint.setColor(tickColor);
        // The half-size is scaled by colorProgress and reaches center.x minus strokeWidth at full
        // progress, which leaves a rim for the outer shape. Example: center.x 20, strokeWidth 2,
        // colorProgress 0.5 gives delta 9, so the rectangle spans 11 to 29.
        float delta = colorProgress * (center.x - strokeWidth);
        RectF rectF = new RectF(center.x - delta, center.y - delta, center.x + delta, center.y + delta);
        // The corner radius is a fixed 5 pixels and does not scale with the view size.
        canvas.drawRoundRect(rectF, 5f, 5f, checkedPaint);
    }

    @Override
    protected void drawOuterCircle(Canvas canvas) {
        circlePaint.setColor(circleColor);
        // Fill half-size is the full center x scaled by circleScale, so at scale 1 the fill reaches
        // the view edge.
        float delta = center.x * circleScale;
        RectF rectF = new RectF(center.x - delta, center.y - delta, center.x + delta, center.y + delta);
        canvas.drawRoundRect(rectF, 5F, 5F, circlePaint);
    }

}
