package com.duanqu.qupai.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stands in for the Qupai SDK's frame layout that hosts overlays. It lays out like the
 * platform's FrameLayout; its LayoutParams add the SDK's reference value, which this stand-in
 * keeps but does not lay out by.
 */
public class FrameLayout extends android.widget.FrameLayout {

    public FrameLayout(Context context) {
        super(context);
    }

    public FrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Frame layout parameters plus the SDK's reference value (0 when unset).
     */
    public static class LayoutParams extends android.widget.FrameLayout.LayoutParams {

        public int reference;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
