/*
 * A relative layout whose height follows its width by a height-to-width ratio from attributes,
 * with 1 as the default, when the width is exact. Otherwise the height spec reaches RelativeLayout
 * unchanged.
 */
package me.jaldavan.widget.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import me.jaldavan.AppAttrs;

public class RectangleRelativeLayout extends RelativeLayout {

    private float aspectRatio = 1; // h / w

    public RectangleRelativeLayout(Context context) {
        this(context, null);
    }

    public RectangleRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RectangleRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = getContext().obtainStyledAttributes(attrs, AppAttrs.Styleable.RectangleRelativeLayout);
        aspectRatio = a.getFloat(0, 1);
        a.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only delegates, so child positions are those RelativeLayout computes from the adjusted
        // measure.
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            // The width comes from the incoming width spec. The
            // ratio applies only under an EXACTLY width.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            if (width > 0) {
                // For example, width 400 and ratio 0.75 give an exact height of 300. The cast
                // truncates any fractional pixel.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width * aspectRatio), MeasureSpec.EXACTLY);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
