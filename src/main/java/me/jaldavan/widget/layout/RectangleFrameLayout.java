/*
 * A frame layout whose height follows its width by a fixed height-to-width ratio read from
 * attributes, with 1 as the default. The ratio applies only when the width is given exactly.
 * Otherwise both measure specs reach FrameLayout unchanged.
 */
package me.jaldavan.widget.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import me.jaldavan.AppAttrs;

public class RectangleFrameLayout extends FrameLayout {

    private float aspectRatio = 1; // h / w

    public RectangleFrameLayout(Context context) {
        this(context, null);
    }

    public RectangleFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RectangleFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = getContext().obtainStyledAttributes(attrs, AppAttrs.Styleable.RectangleFrameLayout);
        aspectRatio = a.getFloat(0, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            // The width is taken from the current spec. If it is 0, the original height spec is used.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            if (width > 0) {
                // For example, width 300 and ratio 1.5 give an exact height of 450. The product is
                // truncated toward zero when cast to int.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width * aspectRatio), MeasureSpec.EXACTLY);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
