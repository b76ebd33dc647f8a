/*
 * Draws a row of equal circles, one per page, with the circle at curIndex in a more opaque white
 * than the rest. Each circle's diameter equals the view's height, and setPagesCount re-measures
 * the view and hides it for one page or fewer.
 */
package me.jaldavan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleIndicator extends View {

    private int count;
    private int offset;
    private int curIndex;

    private int curColor = 0xCfffffff;
    private int defaultColor = 0x5fffffff;
    private Paint paint = new Paint();
    private RectF oval = new RectF();

    public CircleIndicator(Context context) {
        super(context);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the height from the last layout; before one exists the default measurement applies.
        int height = getHeight();
        if (height > 0) {
            // The gap between circles defaults to one diameter unless setOffset gave a nonzero
            // value.
            if (offset == 0) {
                offset = height;
            }
            oval.bottom = oval.right = getHeight();
            paint.setAntiAlias(true);
            // For example, height 10, count 3 and offset 10 give a width of 3*10 + 10*2 = 50.
            setMeasuredDimension(count * height + offset * (count - 1), height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setPagesCount(int count) {
        this.count = count;
        if (count <= 1) {
            setVisibility(View.INVISIBLE);
        } else if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
        requestLayout();
        postInvalidate();
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setCurIndex(int currentIndex) {
        this.curIndex = currentIndex;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < count; i++) {
            if (i == curIndex) {
                paint.setColor(curColor);
            } else {
                paint.setColor(defaultColor);
            }
            canvas.save();
            // Each circle moves right by one diameter plus the gap, while oval itself stays at the
            // origin.
            canvas.translate((oval.right + offset) * i, 0);
            canvas.drawOval(oval, paint);
            canvas.restore();
        }
    }
}
