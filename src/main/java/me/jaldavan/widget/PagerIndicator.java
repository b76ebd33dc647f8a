/*
 * Draws a row of round page dots and paints the dot at the current index in a brighter color than
 * the others. The measured height sets both the dot size and the gap between dots. setPagesCount
 * and setCurIndex then trigger the relayout or redraw that follows.
 */
package me.jaldavan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import me.jaldavan.util.DensityUtils;

public class PagerIndicator extends View {
    public PagerIndicator(Context context) {
        this(context, null);
    }

    public PagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private int pageCount;
    private int curIndex;
    /**
     * Both colors are white with different alpha; onDraw switches the one shared paint between
     * them for each dot.
     */
    private int activeColor = 0xCFFFFFFF;
    private int inactiveColor = 0x5FFFFFFF;
    private Paint paint = new Paint();
    private RectF rect = new RectF();
    private float spacing;

    private void initPaint() {
        paint.setAntiAlias(true);
        paint.setColor(activeColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < pageCount; i++) {
            paint.setColor(i == curIndex ? activeColor : inactiveColor);
            canvas.save();
            // Each dot is a square as tall as the view, so dot i starts at i × (height + spacing);
            // a 20 px tall view with spacing 20 places dots at 0, 40 and 80 px.
            canvas.translate(i * (rect.right + spacing), 0);
            canvas.drawOval(rect, paint);
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(heightMeasureSpec);
        // A height from 1 to 399 px becomes the gap itself, while zero or larger heights fall back
        // to 5 dp; this runs on every measure pass, replacing any value from setOffset.
        spacing = size > 0 && size < 400 ? (float) size : DensityUtils.dpToPx(getContext(), 5.0F);
        // Width is twice pageCount × spacing; 3 pages with spacing 20 give 120 px.
        setMeasuredDimension((int) (pageCount * spacing + pageCount * spacing), size);
        rect.bottom = getMeasuredHeight();
        rect.right = getMeasuredHeight();
    }

    public void setCurIndex(int curIndex) {
        if (this.curIndex == curIndex) {
            return;
        }
        this.curIndex = curIndex;
        postInvalidate();
    }

    public void setOffset(int offset) {
        this.spacing = offset;
    }

    public void setPagesCount(int pagesCount) {
        if (this.pageCount == pagesCount) {
            return;
        }
        this.pageCount = pagesCount;
        // Width depends on the page count, so a new layout pass is requested; a single page or
        // none hides the dots but keeps their space.
        setVisibility(pagesCount > 1 ? VISIBLE : INVISIBLE);
        requestLayout();
    }
}
