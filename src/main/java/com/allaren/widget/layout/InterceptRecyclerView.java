/*
 * Decides when a RecyclerView takes a touch gesture from its children, with an optional mode that
 * makes it stricter. When custom interception is on, a move is only intercepted once the active
 * pointer has travelled past the touch slop along an axis the layout manager can scroll. Otherwise
 * every event goes to RecyclerView's own logic. Down, pointer-down and pointer-up events keep the
 * active pointer id and its starting coordinates up to date, and move events read them.
 * Separately, disallow-intercept requests can be dropped, and the local slop follows any later
 * setScrollingTouchSlop call.
 */
package com.allaren.widget.layout;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class InterceptRecyclerView extends RecyclerView {

    /**
     * Sentinel id; activePointerId starts at it until the first ACTION_DOWN records a real
     * pointer.
     */
    private int invalidPointerId = -1;
    private int activePointerId = invalidPointerId;
    private int lastInterceptX = 0;
    private int lastInterceptY = 0;
    /**
     * Slop in pixels for the custom move test; set in the constructor and changed only by
     * setScrollingTouchSlop.
     */
    private int touchSlop = 0;

    /**
     * When false, every requestDisallowInterceptTouchEvent call on this view is dropped before
     * RecyclerView or any parent sees it.
     */
    private boolean parentInterceptAllowed = true;
    /**
     * Defaults to false, so the view behaves as a plain RecyclerView until this is enabled.
     */
    private boolean customInterceptEnabled = false;

    public InterceptRecyclerView(Context context) {
        this(context, null);
    }

    public InterceptRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InterceptRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public InterceptRecyclerView setParentInterceptAllowed(boolean parentInterceptAllowed) {
        this.parentInterceptAllowed = parentInterceptAllowed;
        return this;
    }

    public InterceptRecyclerView setCustomInterceptEnabled(boolean enabled) {
        this.customInterceptEnabled = enabled;
        return this;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {

        if (!customInterceptEnabled) {
            return super.onInterceptTouchEvent(e);
        }

        boolean intercepted = false;
        if (e == null) {
            return false;
        }

        int actionMasked = MotionEventCompat.getActionMasked(e);
        int actionIndex = MotionEventCompat.getActionIndex(e);

        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = MotionEventCompat.getPointerId(e, 0);
                // Half a pixel is added before rounding, for example x 10.2 becomes round(10.7) =
                // 11; the same rule is applied to every stored coordinate so deltas compare like
                // with like.
                lastInterceptX = Math.round(e.getX() + 0.5f);
                lastInterceptY = Math.round(e.getY() + 0.5f);
                // Down is still passed to RecyclerView so its own pointer and scroll tracking
                // start from this event.
                intercepted = super.onInterceptTouchEvent(e);
                break;
            case MotionEventCompat.ACTION_POINTER_DOWN:
                // The newest finger becomes the active pointer and its position the new baseline.
                activePointerId = MotionEventCompat.getPointerId(e, actionIndex);
                lastInterceptX = Math.round(MotionEventCompat.getX(e, actionIndex) + 0.5f);
                lastInterceptY = Math.round(MotionEventCompat.getY(e, actionIndex) + 0.5f);
                intercepted = super.onInterceptTouchEvent(e);
                break;
            case MotionEvent.ACTION_MOVE:
                // If the active pointer is not in this event, the move is never intercepted.
                int actionPointerIndex = MotionEventCompat.findPointerIndex(e, activePointerId);
                if (actionPointerIndex < 0) {
                    return false;
                }

                int x = Math.round(MotionEventCompat.getX(e, actionPointerIndex) + 0.5f);
                int y = Math.round(MotionEventCompat.getY(e, actionPointerIndex) + 0.5f);

                // Once RecyclerView is already dragging, the custom test is skipped and it keeps
                // full control.
                if (getScrollState() == SCROLL_STATE_DRAGGING) {
                    intercepted = super.onInterceptTouchEvent(e);
                } else {
                    // lastIntercept values only change on down or pointer events, so these deltas
                    // are total travel since the active pointer went down.
                    final int dx = x - lastInterceptX;
                    final int dy = y - lastInterceptY;
                    boolean canScrollHorizontally = getLayoutManager().canScrollHorizontally();
                    boolean canScrollVertically = getLayoutManager().canScrollVertically();

                    // An axis starts only past slop, and if the other axis cannot scroll it must
                    // also dominate: in a horizontal-only list with slop 8, dx 20 and dy 30 start
                    // nothing.
                    boolean startScrollHorizontally = canScrollHorizontally &&
                            Math.abs(dx) > touchSlop &&
                            (canScrollVertically || Math.abs(dx) > Math.abs(dy));
                    boolean startScrollVertical = canScrollVertically &&
                            Math.abs(dy) > touchSlop &&
                            (canScrollHorizontally || Math.abs(dy) > Math.abs(dx));
                    // The && short-circuits, so RecyclerView sees this move only when an axis
                    // qualified.
                    intercepted = (startScrollHorizontally || startScrollVertical) && super.onInterceptTouchEvent(e);
                }
                break;
            case MotionEventCompat.ACTION_POINTER_UP:
                // When the active finger lifts, the other pointer (index 1 if the lifted one was
                // 0, else 0) takes over and resets the baseline.
                if (MotionEventCompat.getPointerId(e, actionIndex) == activePointerId) {
                    final int newPointerIndex = actionIndex == 0 ? 1 : 0;
                    activePointerId = MotionEventCompat.getPointerId(e, newPointerIndex);
                    lastInterceptX = Math.round(MotionEventCompat.getX(e, newPointerIndex) + 0.5f);
                    lastInterceptY = Math.round(MotionEventCompat.getY(e, newPointerIndex) + 0.5f);
                }
                intercepted = super.onInterceptTouchEvent(e);
                break;
            default:
                intercepted = super.onInterceptTouchEvent(e);
                break;
        }
        return intercepted;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Children cannot stop a parent from intercepting while this flag is false.
        if (!parentInterceptAllowed) {
            return;
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public void setScrollingTouchSlop(int slopConstant) {
        super.setScrollingTouchSlop(slopConstant);
        final ViewConfiguration vc = ViewConfiguration.get(getContext());
        // Only the two known constants update the local slop; any other value leaves it unchanged.
        switch (slopConstant) {
            case TOUCH_SLOP_DEFAULT:
                touchSlop = vc.getScaledTouchSlop();
                break;
            case TOUCH_SLOP_PAGING:
                touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(vc);
                break;
            default:
                break;
        }
    }

}
