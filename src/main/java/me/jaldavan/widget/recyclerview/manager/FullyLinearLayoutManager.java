package me.jaldavan.widget.recyclerview.manager;

import android.content.Context;

/**
 * Linear layout manager for a list placed inside a scrolling parent: it measures to the full
 * height of its items and leaves scrolling in its own orientation to the parent.
 */
public class FullyLinearLayoutManager extends FixLinearLayoutManager {

    public FullyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        setAutoMeasureEnabled(true);
    }

    @Override
    public boolean canScrollVertically() {
        return getOrientation() != VERTICAL && super.canScrollVertically();
    }

    @Override
    public boolean canScrollHorizontally() {
        return getOrientation() != HORIZONTAL && super.canScrollHorizontally();
    }
}
