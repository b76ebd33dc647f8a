/*
 * TextView that draws up to four drawables (left, top, right, bottom) at sizes taken from XML
 * attributes, grouped tightly around centred text instead of at the view edges. The constructor
 * forces centre gravity and fills three parallel arrays indexed by DrawGravity. In onDraw, the
 * canvas is first shifted by translateForDrawables so that the text plus its drawables is centred
 * as one group. The text is then drawn by the superclass, and each drawable is placed next to the
 * measured text in that same shifted space.
 */
package me.jaldavan.widget.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.view.Gravity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import me.jaldavan.AppAttrs;

/**
 * 支持绘制自定义大小drawable的textView
 */

public class DrawableTextView extends TextView {

    private Drawable[] drawables = new Drawable[4]; //左上右下
    private int[] drawableWidths = new int[4]; //左上右下drawable宽度
    private int[] drawableHeights = new int[4]; //左上右下drawable高度


    public DrawableTextView(Context context) {
        this(context, null);
    }

    public DrawableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public DrawableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs after the superclass constructor, so it overrides any gravity set in XML or a
        // style.
        setGravity(Gravity.CENTER); //居中显示
        TypedArray mArray = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.DrawableTextView);
        // The numbers are positions in AppAttrs.Styleable.DrawableTextView. A missing drawable
        // gives null, which turns that side off; a missing size gives 0, which makes the drawable
        // draw with empty bounds.
        drawables[DrawGravity.LEFT] = mArray.getDrawable(3);
        drawables[DrawGravity.TOP] = mArray.getDrawable(9);
        drawables[DrawGravity.RIGHT] = mArray.getDrawable(6);
        drawables[DrawGravity.BOTTOM] = mArray.getDrawable(0);
        drawableWidths[DrawGravity.LEFT] = mArray.getDimensionPixelSize(5,
                0);
        drawableWidths[DrawGravity.TOP] = mArray.getDimensionPixelSize(11,
                0);
        drawableWidths[DrawGravity.RIGHT] = mArray.getDimensionPixelSize(8,
                0);
        drawableWidths[DrawGravity.BOTTOM] = mArray.getDimensionPixelSize(2,
                0);
        drawableHeights[DrawGravity.LEFT] = mArray.getDimensionPixelSize(4,
                0);
        drawableHeights[DrawGravity.TOP] = mArray.getDimensionPixelSize(10,
                0);
        drawableHeights[DrawGravity.RIGHT] = mArray.getDimensionPixelSize(7,
                0);
        drawableHeights[DrawGravity.BOTTOM] = mArray.getDimensionPixelSize(1,
                0);
        // The TypedArray must be recycled, and only after every value has been read.
        mArray.recycle();
    }

    /**
     * Shifts the canvas by half of the space the drawables add, so the whole group stays centred.
     * Example: a left drawable 40 wide with padding 10 and no right drawable gives dx = 50 / 2 =
     * 25. With left 40 and right 20, dx = (40 - 20) / 2 = 10, and padding cancels out. Integer
     * division truncates toward zero, so -(41) / 2 gives -20.
     */
    private void translateForDrawables(Canvas canvas, int drawablePaddingValue) {
        int dx = 0;
        int dy = 0;
        if (drawables[DrawGravity.LEFT] != null && drawables[DrawGravity.RIGHT] != null) { //左右drawable都存在
            dx += (drawableWidths[DrawGravity.LEFT] - drawableWidths[DrawGravity.RIGHT]) / 2;
        } else if (drawables[DrawGravity.LEFT] != null) {
            dx += (drawableWidths[DrawGravity.LEFT] + drawablePaddingValue) / 2;
        } else if (drawables[DrawGravity.RIGHT] != null) {
            dx += -(drawableWidths[DrawGravity.RIGHT] + drawablePaddingValue) / 2;
        }
        if (drawables[DrawGravity.TOP] != null && drawables[DrawGravity.BOTTOM] != null) {
            dy += (drawableHeights[DrawGravity.TOP] - drawableHeights[DrawGravity.BOTTOM]) / 2;
        } else if (drawables[DrawGravity.TOP] != null) {
            dy += (drawableHeights[DrawGravity.TOP] + drawablePaddingValue) / 2;
        } else if (drawables[DrawGravity.BOTTOM] != null) {
            dy += -(drawableHeights[DrawGravity.BOTTOM] + drawablePaddingValue) / 2;
        }
        canvas.translate(dx, dy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int compoundDrawablePadding = getCompoundDrawablePadding();
        // Must run before super.onDraw so the text moves with the group. The shift is not undone,
        // so the drawables below are positioned in the same shifted coordinates.
        translateForDrawables(canvas, compoundDrawablePadding);
        super.onDraw(canvas);
        // The int expression is divided before it is widened to float, so a width of 201 with no
        // padding gives 100, not 100.5.
        float centerX = (getWidth() + getPaddingLeft() - getPaddingRight()) / 2;
        float centerY = (getHeight() + getPaddingTop() - getPaddingBottom()) / 2;
        // Measures the whole text as one run and halves it, so the placement assumes single-line
        // text.
        float textWidth = getPaint().measureText(getText().toString()) / 2;
        Paint.FontMetrics metrics = getPaint().getFontMetrics();
        float textHeight = (metrics.descent - metrics.ascent) / 2;
        if (drawables[DrawGravity.LEFT] != null) { //左侧
            // The left drawable ends compoundDrawablePadding before the text's left edge, and it
            // is vertically centred using integer half-height.
            int left = (int) (centerX - compoundDrawablePadding - textWidth - drawableWidths[DrawGravity.LEFT]);
            int top = (int) (centerY - drawableHeights[DrawGravity.LEFT] / 2);
            drawables[DrawGravity.LEFT].setBounds(left, top, left + drawableWidths[DrawGravity.LEFT], top + drawableHeights[DrawGravity.LEFT]);
            canvas.save();
            drawables[DrawGravity.LEFT].draw(canvas);
            canvas.restore();
        }
        if (drawables[DrawGravity.RIGHT] != null) {
            int left = (int) (centerX + textWidth + compoundDrawablePadding);
            int top = (int) (centerY - drawableHeights[DrawGravity.RIGHT] / 2);
            drawables[DrawGravity.RIGHT].setBounds(left, top, left + drawableWidths[DrawGravity.RIGHT], top + drawableHeights[DrawGravity.RIGHT]);
            canvas.save();
            drawables[DrawGravity.RIGHT].draw(canvas);
            canvas.restore();
        }
        if (drawables[DrawGravity.TOP] != null) {
            int left = (int) (centerX - drawableWidths[DrawGravity.TOP] / 2);
            // Here top is the drawable's bottom edge. With centerY 50, textHeight 10 and padding 4
            // it is 36, and the bounds span from 36 - height to 36.
            int top = (int) (centerY - textHeight - compoundDrawablePadding);
            drawables[DrawGravity.TOP].setBounds(left, top - drawableHeights[DrawGravity.TOP], left + drawableWidths[DrawGravity.TOP], top);
            canvas.save();
            drawables[DrawGravity.TOP].draw(canvas);
            canvas.restore();
        }
        if (drawables[DrawGravity.BOTTOM] != null) {
            int left = (int) (centerX - drawableWidths[DrawGravity.BOTTOM] / 2);
            int top = (int) (centerY + textHeight + compoundDrawablePadding);
            drawables[DrawGravity.BOTTOM].setBounds(left, top, left + drawableWidths[DrawGravity.BOTTOM], top + drawableHeights[DrawGravity.BOTTOM]);
            canvas.save();
            drawables[DrawGravity.BOTTOM].draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Index constants shared by the drawables, drawableWidths and drawableHeights arrays. Their
     * order (LEFT, TOP, RIGHT, BOTTOM) matches the field comments.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DrawGravity.LEFT, DrawGravity.RIGHT, DrawGravity.TOP, DrawGravity.BOTTOM})
    public @interface DrawGravity {
        int LEFT = 0;
        int TOP = 1;
        int RIGHT = 2;
        int BOTTOM = 3;
    }
}
