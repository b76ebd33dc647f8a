/*
 * Extends NestedScrollView with two opt-in touch policies. With interceptEnabled set,
 * onInterceptTouchEvent tracks one pointer from its down position and takes over the gesture only
 * for a clear vertical drag that NestedScrollView would also intercept; otherwise it defers
 * entirely to the parent class. With disallowInterceptEnabled cleared, children can no longer stop
 * this view from intercepting. The refresh and load-more setters only forward or store flags.
 */
package me.jaldavan.widget;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import me.jaldavan.widget.refresh.SwipeRefreshLayout;

public class ScrollView extends NestedScrollView {

    private int invalidPointer = -1;
    private int activePointerId = invalidPointer;
    private int lastX = 0;
    private int lastY = 0;
    private int touchSlop = 0;
    /**
     * The default true keeps the standard handling of children's requests.
     */
    private boolean disallowInterceptEnabled = true;
    /**
     * The default false leaves interception wholly to NestedScrollView.
     */
    private boolean interceptEnabled = false;
    private boolean loadMoreEnabled = true;

    public ScrollView(Context context) {
        this(context, null);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public ScrollView setDisallowInterceptEnabled(boolean disallowInterceptEnabled) {
        this.disallowInterceptEnabled = disallowInterceptEnabled;
        return this;
    }

    public ScrollView setInterceptEnabled(boolean interceptEnabled) {
        this.interceptEnabled = interceptEnabled;
        return this;
    }

    /**
     * Turns pull-to-refresh on or off on the SwipeRefreshLayout that holds this view, if any.
     */
    public void setRefreshEnabled(boolean enabled) {
        SwipeRefreshLayout.setEnabledAround(this, enabled);
    }

    /**
     * Whether the page may load more when scrolled to the end; the view only keeps the flag.
     */
    public void setLoadMoreEnabled(boolean enabled) {
        this.loadMoreEnabled = enabled;
    }

    public boolean isLoadMoreEnabled() {
        return loadMoreEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!interceptEnabled) {
            return super.onInterceptTouchEvent(ev);
        }

        if (ev == null) {
            return false;
        }
        int action = MotionEventCompat.getActionMasked(ev);
        int pointerIndex;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                // The same rounding is applied to every sample, so the differences taken on move
                // compare like with like.
                lastX = Math.round(ev.getX() + 0.5f);
                lastY = Math.round(ev.getY() + 0.5f);
                break;
            case MotionEventCompat.ACTION_POINTER_DOWN:
                pointerIndex = MotionEventCompat.getActionIndex(ev);
                // A new finger becomes the tracked pointer, and its position the new reference
                // point.
                activePointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
                lastX = Math.round(MotionEventCompat.getX(ev, pointerIndex) + 0.5f);
                lastY = Math.round(MotionEventCompat.getY(ev, pointerIndex) + 0.5f);
                break;
            case MotionEvent.ACTION_MOVE:
                pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                // Once the tracked pointer is gone from the event, nothing is intercepted.
                if (pointerIndex < 0) {
                    return false;
                }
                int x = Math.round(MotionEventCompat.getX(ev, pointerIndex) + 0.5f);
                int y = Math.round(MotionEventCompat.getY(ev, pointerIndex) + 0.5f);
                // lastX and lastY are not updated on move, so dx and dy measure from the down
                // point. E.g. slop 16, down at (100, 100), now at (110, 130): dy 30 beats both 16
                // and 10.
                int dx = x - lastX;
                int dy = y - lastY;

                // 只拦截明显的竖直滑动
                boolean canScrollVertically = Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx);
                // When the drag is not clearly vertical, NestedScrollView's intercept logic is not
                // called for this move.
                return canScrollVertically && super.onInterceptTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean b) {
        // When disabled, a child's request is dropped and this view keeps intercepting.
        if (disallowInterceptEnabled) {
            super.requestDisallowInterceptTouchEvent(b);
        }
    }

}
