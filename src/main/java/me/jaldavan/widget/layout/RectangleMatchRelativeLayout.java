/*
 * A relative layout measured with its width spec used for both dimensions, so the height receives
 * the same mode and size as the width. With an exact width, this makes the layout square.
 */
package me.jaldavan.widget.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RectangleMatchRelativeLayout extends RelativeLayout {

    public RectangleMatchRelativeLayout(Context context) {
        this(context, null);
    }

    public RectangleMatchRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RectangleMatchRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
