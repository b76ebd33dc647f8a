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
    protected void drawBorder(Canvas canvas) {
        borderPaint.setColor(borderColor);
        // Border half-size shrinks by strokeWidth so the stroke stays inside the view; e.g. center
        // 20, stroke 2, scale 1 gives delta 18.
        float delta = borderScale * (centerPoint.x - strokeWidth);
        RectF rectF = new RectF(centerPoint.x - delta, centerPoint.y - delta, centerPoint.x + delta, centerPoint.y + delta);
        canvas.drawRoundRect(rectF, 5f, 5f, borderPaint);
    }

    @Override
    protected void drawFill(Canvas canvas) {
        fillPaint.setColor(fillColor);
        // Fill half-size is the full center x scaled by fillScale, so at scale 1 the fill reaches
        // the view edge.
        float delta = centerPoint.x * fillScale;
        RectF rectF = new RectF(centerPoint.x - delta, centerPoint.y - delta, centerPoint.x + delta, centerPoint.y + delta);
        canvas.drawRoundRect(rectF, 5F, 5F, fillPaint);
    }

}
