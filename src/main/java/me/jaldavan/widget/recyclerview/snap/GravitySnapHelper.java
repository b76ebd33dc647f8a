/*
 * Replaces LinearSnapHelper's centre alignment with edge alignment. findSnapView chooses which
 * visible item to settle on. calculateDistanceToFinalSnap returns how far to scroll so that item's
 * decorated start meets the start padding, or its end meets the end padding. Both methods use one
 * cached OrientationHelper per axis, rebuilt when a different layout manager is passed.
 */
package me.jaldavan.widget.recyclerview.snap;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

/**
 * Snap helper that, when a fling or drag ends, aligns the nearest item with the start
 * ({@link Gravity#START}) or end ({@link Gravity#END}) of the list instead of its centre.
 */
public class GravitySnapHelper extends LinearSnapHelper {

    private final int gravity;
    private OrientationHelper verticalHelper;
    private OrientationHelper horizontalHelper;

    public GravitySnapHelper(int gravity) {
        // LEFT and RIGHT become START and END, so later checks only need to tell START or TOP
        // apart from the rest. Any other gravity, such as BOTTOM or END, snaps to the end.
        if (gravity == Gravity.LEFT) {
            gravity = Gravity.START;
        } else if (gravity == Gravity.RIGHT) {
            gravity = Gravity.END;
        }
        this.gravity = gravity;
    }

    private boolean snapToStart() {
        return gravity == Gravity.START || gravity == Gravity.TOP;
    }

    private OrientationHelper helper(RecyclerView.LayoutManager layoutManager) {
        // The vertical helper is used when the manager scrolls vertically, and the horizontal one
        // otherwise.
        if (layoutManager.canScrollVertically()) {
            if (verticalHelper == null || verticalHelper.getLayoutManager() != layoutManager) {
                verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
            }
            return verticalHelper;
        }
        if (horizontalHelper == null || horizontalHelper.getLayoutManager() != layoutManager) {
            horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return horizontalHelper;
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        int[] out = new int[2];
        OrientationHelper helper = helper(layoutManager);
        int distance;
        if (snapToStart()) {
            // A positive distance means the item sits past the start. Example: a decorated start
            // of 40 with padding 16 gives a scroll of 24.
            distance = helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
        } else {
            distance = helper.getDecoratedEnd(targetView) - helper.getEndAfterPadding();
        }
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distance;
        } else {
            out[1] = distance;
        }
        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return super.findSnapView(layoutManager);
        }
        LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
        OrientationHelper helper = helper(layoutManager);
        if (snapToStart()) {
            int first = manager.findFirstVisibleItemPosition();
            // Returns null, so no snap happens, when nothing is visible or the last item is
            // already fully shown. This lets the list rest at its end instead of pulling back.
            if (first == RecyclerView.NO_POSITION || manager.findLastCompletelyVisibleItemPosition() == manager.getItemCount() - 1) {
                return null;
            }
            View child = manager.findViewByPosition(first);
            if (child == null) {
                return null;
            }
            // Past half of the first item: snap to the next one instead.
            if (helper.getDecoratedEnd(child) >= helper.getDecoratedMeasurement(child) / 2 && helper.getDecoratedEnd(child) > 0) {
                return child;
            }
            // Returns null when the next position has no laid-out view.
            return manager.findViewByPosition(first + 1);
        }
        int last = manager.findLastVisibleItemPosition();
        // Mirror of the start case: there is no snap when nothing is visible or the first item is
        // fully shown.
        if (last == RecyclerView.NO_POSITION || manager.findFirstCompletelyVisibleItemPosition() == 0) {
            return null;
        }
        View child = manager.findViewByPosition(last);
        if (child == null) {
            return null;
        }
        // Measures how much of the last visible child lies within the total space. If at least
        // half of it shows, that child is chosen, otherwise the one before. Example: total 1000,
        // start 900 and size 150 give 100 >= 75, so the last child is chosen.
        if (helper.getTotalSpace() - helper.getDecoratedStart(child) >= helper.getDecoratedMeasurement(child) / 2) {
            return child;
        }
        return manager.findViewByPosition(last - 1);
    }
}
