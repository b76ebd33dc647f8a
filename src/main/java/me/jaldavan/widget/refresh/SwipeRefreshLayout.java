/*
 * A FrameLayout that holds one content child (the target) and a header view placed just above its
 * top edge, and moves both down together as the user pulls. The pull comes from direct touch when
 * the target is at its top, or from unconsumed nested scroll from a scrolling child.
 * updatePullOffset damps the raw distance into offset and moves state 0→1→2 against the header's
 * trigger offset. A release goes through onDragReleased into 3, which animates to the refresh
 * offset and then calls onRefresh, or into 0, which animates back. setRefreshState sends every
 * state change to both the header and the optional scroll listener.
 */
package me.jaldavan.widget.refresh;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.NestedScrollingParentHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import me.jaldavan.AppAttrs;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.AnimationEndListener;

/**
 * A custom pull-to-refresh layout whose header is supplied by a {@link RefreshHeader},
 * implemented with nested-scrolling.
 */
@SuppressWarnings("ALL")
public class SwipeRefreshLayout extends FrameLayout implements NestedScrollingChild, NestedScrollingParent {

    /**
     * initialDownY is the y of ACTION_DOWN. startTranslationY is the target's translation at the
     * start of the gesture, so a drag continues from where an interrupted animation left it.
     */
    float initialDownY;
    float startTranslationY;
    float lastTouchY;
    /**
     * dragStartY is the down y plus touchSlop, so the pull is measured from the point where
     * dragging was recognised and starts without a jump.
     */
    float dragStartY;
    float dragDistance;
    /**
     * offset is the current pull distance in pixels. Release, fling and refresh-duration logic all
     * read it, and a value above zero means the header is showing.
     */
    float offset;

    private int activePointerId;

    /**
     * This is the distance at which damping becomes strongest. It stays zero until the first pull
     * sets it.
     */
    private float maxDragDistance;

    private ValueAnimator refreshAnimator;
    private ValueAnimator resetAnimator;

    private OnRefreshListener refreshListener;
    private OnScrollListener scrollListener;

    private NestedScrollingParentHelper parentHelper;
    private NestedScrollingChildHelper childHelper;

    private View headerView;
    private RefreshHeader header;

    private View target;

    boolean isBeingDragged;
    /**
     * refreshing is true from animateToRefresh until onRefreshFinished. Touch, nested scroll and
     * updatePullOffset all stand still while it is set.
     */
    private boolean refreshing;
    /**
     * Set while a nested scroll is running, so the direct touch path cannot drive offset at the
     * same time.
     */
    private boolean nestedScrollActive;

    /**
     * Raw downward nested-scroll pixels gathered since the nested scroll began, before damping.
     */
    private float pendingPullDistance;

    /**
     * The fallback 60dp trigger offset, used only where no header is set.
     */
    private int refreshTriggerOffset;
    private int refreshState;
    private int touchSlop;
    private int headerType = RefreshHeader.RefreshHeaderFactory.DEFAULT;

    /**
     * The time at which state 3 was entered, used by setRefreshComplete to enforce a minimum
     * display time.
     */
    private long refreshStartTime;

    /**
     * Reused buffers, so no array is allocated for each nested scroll event.
     */
    private final int[] parentScrollConsumed = new int[2];
    private final int[] parentScrollOffset = new int[2];

    public SwipeRefreshLayout(Context context) {
        super(context);
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        init(null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        init(attrs);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        init(attrs);
    }

    /**
     * Returns -1 when the pointer is not in the event. Callers treat -1 as "no pointer".
     */
    private float getPointerY(MotionEvent motionEvent, int activePointerId) {
        int i = MotionEventCompat.findPointerIndex(motionEvent, activePointerId);
        return i < 0 ? -1.0f : MotionEventCompat.getY(motionEvent, i);
    }

    private void onDragReleased(float distance) {
        // The header's trigger offset decides here; for SvgRefreshHeader that is its combined
        // 80dp.
        int triggerOffset = (this.header != null) ? this.header.getTriggerOffset() : refreshTriggerOffset;
        // Below the trigger, the content returns to the top. Above it, refreshing starts only if
        // the header has actually been translated past the trigger as well.
        if (this.offset < triggerOffset) {
            setRefreshState(0);
        } else if (this.offset > triggerOffset && (this.headerView == null ||
                this.headerView.getTranslationY() > triggerOffset)) {
            setRefreshState(3);
        }
    }

    private void setRefreshState(int refreshState) {

        // Listeners hear only real changes, but the animations for 0 and 3 run on every call.
        // this.refreshState is assigned only after the switch, so animateToStart sees the previous
        // state and uses it to choose between animating and snapping.
        if (this.refreshState != refreshState) {
            if (scrollListener != null) {
                scrollListener.onStateChanged(refreshState);
            }
            if (header != null) {
                header.onStateChanged(refreshState);
            }
        }

        switch (refreshState) {
            case 0:
                animateToStart();
                break;
            case 3:
                animateToRefresh();
                refreshStartTime = System.currentTimeMillis();
                break;
        }
        this.refreshState = refreshState;
    }

    /**
     * Each reset frame moves header and target together. The listener is given 0 as offsetTo when
     * there is no header.
     */
    private void onResetAnimation(int triggerOffset, ValueAnimator valueAnimator) {
        float value = (Float) valueAnimator.getAnimatedValue();
        if (headerView != null)
            this.headerView.setTranslationY(value);


        if (target != null)
            target.setTranslationY(value);

        if (scrollListener != null)
            scrollListener.onScroll(value, header != null ? triggerOffset : 0, false);

        if (header != null)
            header.onScroll(value, triggerOffset, false);
    }

    private void onRefreshAnimation(ValueAnimator valueAnimator) {
        float value = (Float) valueAnimator.getAnimatedValue();
        if (headerView != null)
            this.headerView.setTranslationY(value);


        if (target != null)
            target.setTranslationY(value);

        // Refresh frames report the header's trigger offset, or the 60dp fallback, as offsetTo.
        int triggerOffset = refreshTriggerOffset;

        if (header != null) {
            triggerOffset = header.getTriggerOffset();
            header.onScroll(value, triggerOffset, false);
        }
        if (scrollListener != null)
            scrollListener.onScroll(value, triggerOffset, false);

    }

    private boolean updatePullOffset(float y) {

        // No pull updates happen while a refresh is running or pending.
        if (refreshState != 3 && !refreshing) {
            if (y < 0) return false;
            if (maxDragDistance == 0f) {
                // Four screen heights are computed on first use.
                maxDragDistance = ViewUtils.getScreenHeightDefault() * 4;
            }

            // percent is the pull's share of maxDragDistance, capped at 1.
            float percent = y / maxDragDistance > 1f ? 1f : y / maxDragDistance;

            // The damping exponent is 1/(1.1+0.3·percent). For example, y=400 with maxDragDistance
            // 8000 gives percent 0.05, an exponent of about 0.897 and an offset of about 216. For
            // y below 1 the power would exceed y, and min keeps y instead.
            float dragPercent = Math.min(y, (float) Math.pow(y, 1 / (1.1 + 0.3 * percent)));
            // Adding startTranslationY lets a new drag begin from the content's current position.
            // The result is then kept at zero or above.
            offset = dragPercent + startTranslationY;

            if (offset < 0) {
                offset = 0;
            }

            int triggerOffset = refreshTriggerOffset;

            if (header != null) {
                triggerOffset = this.header.getTriggerOffset();
            }

            if (scrollListener != null) {
                scrollListener.onScroll(offset, triggerOffset, true);
            }

            if (header != null) {
                header.onScroll(offset, triggerOffset, true);
            }

            if (this.target != null) {
                this.target.setTranslationY(offset);
            }

            if (this.headerView != null) {
                this.headerView.setTranslationY(offset);
            }

            // Between 0 and the trigger the state becomes 1, and at or past it the state becomes
            // 2. State 3 is never overridden. An offset of 0 returns false.
            if (offset > 0 && offset < triggerOffset) {
                if (refreshState != 1 && refreshState != 3) {
                    setRefreshState(1);
                }
                return true;
            } else if (offset >= triggerOffset) {
                if (refreshState != 2 && refreshState != 3) {
                    setRefreshState(2);
                }
                return true;
            }

        }
        return false;
    }

    /**
     * The header view is added as a child. ensureTarget skips it when picking the content view.
     */
    private void initHeader() {
        header = getHeader();
        this.headerView = header.createView(this, getContext());
        addView(headerView);
    }

    /**
     * Running animations are cancelled first, then offset is zeroed. If the previous state was not
     * idle, the header and target animate back after a 30ms delay and onRefreshFinished runs at
     * the end. Otherwise they snap to 0 straight away, and the header is not reset.
     */
    private void animateToStart() {

        cancelAnimations();
        offset = 0;
        int offsetTo = refreshTriggerOffset;
        if (header != null) {
            offsetTo = header.getTriggerOffset();
        }

        if (refreshState != 0) {

            float startTransaltion = 0;

            if (headerView != null) {
                startTransaltion = this.headerView.getTranslationY();
            } else if (target != null) {
                startTransaltion = target.getTranslationY();
            }

            resetAnimator = ValueAnimator.ofFloat(startTransaltion, offset);

            resetAnimator.setStartDelay(30);

            final int finalOffsetTo = offsetTo;
            this.resetAnimator.addUpdateListener(valueAnimator -> onResetAnimation(finalOffsetTo, valueAnimator));

            // The end callback also fires when cancelAnimations cancels this animator, so a
            // cut-off return still clears refreshing and resets the header.
            resetAnimator.addListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onRefreshFinished();
                    super.onAnimationEnd(animation);
                }
            });

            resetAnimator.start();
        } else {

            if (headerView != null)
                this.headerView.setTranslationY(offset);

            if (target != null)
                target.setTranslationY(offset);

            if (scrollListener != null)
                scrollListener.onScroll(offset, header != null ? offsetTo : 0, false);

            if (header != null)
                header.onScroll(offset, offsetTo, false);
        }
    }

    /**
     * refreshing is set before the animation starts, which blocks new pulls. The animation runs
     * from the current translation to the header's refresh offset, and onRefresh is called only
     * when it ends.
     */
    private void animateToRefresh() {

        refreshing = true;
        int offsetTo = refreshTriggerOffset;

        if (header != null) {
            offsetTo = header.getRefreshOffset();
        }

        float startTransaltion = 0;
        if (headerView != null) {
            startTransaltion = this.headerView.getTranslationY();
        } else if (target != null) {
            startTransaltion = target.getTranslationY();
        }

        // The duration depends on the current offset, so getRefreshDuration has to be read before
        // offset changes.
        refreshAnimator = ValueAnimator.ofFloat(startTransaltion, offsetTo);
        refreshAnimator.setDuration(getRefreshDuration());
        refreshAnimator.addUpdateListener(valueAnimator -> onRefreshAnimation(valueAnimator));

        refreshAnimator.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (refreshListener != null)
                    refreshListener.onRefresh();
            }
        });

        refreshAnimator.start();
    }

    /**
     * Listeners are removed from the refresh animator before cancelling it, so cancelling cannot
     * reach its end callback and call onRefresh. The reset animator keeps its listener, so
     * cancelling it still runs onRefreshFinished.
     */
    private void cancelAnimations() {

        if (refreshAnimator != null && refreshAnimator.isRunning()) {
            refreshAnimator.removeAllListeners();
            refreshAnimator.cancel();
            refreshAnimator = null;
        }

        if (resetAnimator != null && resetAnimator.isRunning()) {
            resetAnimator.cancel();
            resetAnimator = null;
        }
    }

    private void onRefreshFinished() {
        offset = 0;
        refreshing = false;
        if (this.header != null) {
            this.header.reset();
        }
    }

    /**
     * The first child that is not the header becomes the target, and it is kept once found.
     */
    private void ensureTarget() {
        if (target == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (!child.equals(this.headerView)) {
                    target = child;
                    break;
                }
            }
        }
    }

    /**
     * Exists as a method so that it can be posted as a Runnable by setRefreshComplete.
     */
    private void resetState() {
        setRefreshState(0);
    }

    /**
     * Enables or disables pull-to-refresh on the nearest SwipeRefreshLayout holding child.
     */
    public static void setEnabledAround(View child, boolean enabled) {
        // Walks up the ancestors to the nearest SwipeRefreshLayout. Nothing happens if none is
        // found.
        android.view.ViewParent parent = child.getParent();
        while (parent != null && !(parent instanceof SwipeRefreshLayout)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            ((SwipeRefreshLayout) parent).setEnabled(enabled);
        }
    }

    public RefreshHeader getHeader() {
        // The header is created lazily from headerType, so it has to be set before the first call.
        if (this.header == null)
            this.header = RefreshHeader.RefreshHeaderFactory.createHeader(getContext(), headerType);
        return this.header;
    }

    protected void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = getContext().obtainStyledAttributes(attrs, AppAttrs.Styleable.SwipeRefreshLayout);
            // Index 0 of the styleable is read as the header type, defaulting to the SVG header.
            this.headerType = array.getInt(0, RefreshHeader.RefreshHeaderFactory.DEFAULT);
            array.recycle();
        }

        parentHelper = new NestedScrollingParentHelper(this);
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);

        refreshTriggerOffset = DensityUtils.dp2px(getContext(), 60);

        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        // initHeader runs last, so the header is built with the type read from the attributes.
        initHeader();
    }

    public void startRefreshing() {
        setRefreshState(3);
    }

    public boolean isRefreshing() {
        return this.refreshing;
    }

    public void stopRefreshing() {
        setRefreshState(0);
    }

    public boolean dispatchNestedFling(float f, float f2, boolean z) {
        // While the header is showing, a fling is reported as consumed so the content does not
        // fling underneath it.
        if (offset > 0) return true;
        return childHelper.dispatchNestedFling(f, f2, z);
    }

    public boolean dispatchNestedPreFling(float f, float f2) {
        return childHelper.dispatchNestedPreFling(f, f2);
    }

    public boolean dispatchNestedPreScroll(int i, int i2, int[] iArr, int[] iArr2) {
        return childHelper.dispatchNestedPreScroll(i, i2, iArr, iArr2);
    }

    public boolean dispatchNestedScroll(int i, int i2, int i3, int i4, int[] iArr) {
        return childHelper.dispatchNestedScroll(i, i2, i3, i4, iArr);
    }

    public boolean canChildScrollUp() {
        // canChildScrollUp expects target to be set, as ensureTarget does in onInterceptTouchEvent
        // and onLayout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (target instanceof AbsListView) {
                AbsListView absListView = (AbsListView) target;
                return absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                        .getTop() < absListView.getPaddingTop());
            } else {
                return ViewCompat.canScrollVertically(target, -1) || target.getScrollY() > 0;
            }
        } else {
            return ViewCompat.canScrollVertically(target, -1);
        }
    }

    @Override
    public int getNestedScrollAxes() {
        return parentHelper.getNestedScrollAxes();
    }

    public long getRefreshDuration() {
        if (header == null)
            return 100;
        // The result is 100–300ms, growing with the distance to the refresh offset. For example,
        // refreshOffset 150 and offset 240 give 90/375·2 = 0.48, so 96+100 = 196ms. Starting from
        // 0 gives 0.8, or 260ms.
        float percent = Math.abs(offset - header.getRefreshOffset()) / (header.getRefreshOffset() * 2.5f) * 2f;
        return (long) ((percent > 1f ? 1f : percent) * 200) + 100;
    }

    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }


    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears refreshing, resets the header and stops animations. refreshState is left as it
        // was.
        onRefreshFinished();
        cancelAnimations();
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // When refreshing has been cleared but the state is still 3, as happens after detaching,
        // the next touch brings the state back to 0.
        if (!refreshing && refreshState == 3) {
            setRefreshState(0);
        }

        ensureTarget();

        int action = MotionEventCompat.getActionMasked(ev);

        // Touch is intercepted only when the target is at its top, no nested scroll is active and
        // no refresh is running.
        if (isEnabled() && !canChildScrollUp() && !nestedScrollActive && !refreshing) {
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    activePointerId = MotionEventCompat.getPointerId(ev, 0);
                    isBeingDragged = false;

                    float y = getPointerY(ev, activePointerId);
                    if (y == -1.0f) {
                        return false;
                    }

                    // A new touch stops any running animation and records the target's current
                    // translation, so the drag picks up from there.
                    cancelAnimations();

                    if (refreshState != 3) {
                        setRefreshState(0);
                    }

                    initialDownY = y;
                    startTranslationY = target.getTranslationY();

                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    if (activePointerId == MotionEvent.INVALID_POINTER_ID) {
                        return false;
                    }

                    float pointerY = getPointerY(ev, activePointerId);
                    if (pointerY == -1.0f) {
                        return false;
                    }

                    // A drag begins once the finger, plus the starting translation, passes
                    // touchSlop. For example, with slop 24 and a down at 100, a move to 125 starts
                    // it, and dragStartY becomes 124.
                    if (((pointerY - initialDownY) + startTranslationY) > touchSlop && !isBeingDragged) {
                        dragStartY = initialDownY + touchSlop;
                        isBeingDragged = true;
                    }
                    break;
                case MotionEventCompat.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isBeingDragged = false;
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
            }
            // Returning true sends the rest of the gesture to onTouchEvent.
            return isBeingDragged;
        } else {
            isBeingDragged = false;
            activePointerId = MotionEvent.INVALID_POINTER_ID;
            return false;
        }
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        if (getChildCount() == 0) {
            return;
        }

        if (target == null) {
            ensureTarget();
        }
        if (target == null) {
            return;
        }
        final View child = target;
        final int childLeft = getPaddingLeft();
        final int childTop = getPaddingTop();
        final int childWidth = width - getPaddingLeft() - getPaddingRight();
        final int childHeight = height - getPaddingTop() - getPaddingBottom();
        // The target fills the padded area.
        child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

        if (headerView != null) {
            int headerHeight = headerView.getMeasuredHeight();
            int headerWidth = headerView.getMeasuredWidth();

            // The header is laid out from -height to 0, just above the top edge, so it shows only
            // when translated down by the same offset as the target.
            headerView.layout(0, -headerHeight, headerWidth, 0);
        }
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        if (offset > 0) return true;
        return dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        if (offset > 0) return true;
        return dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {

        // During a refresh all scrolling is consumed, so the content cannot move under the header.
        if (refreshState == 3 || refreshing) {
            consumed[0] = dx;
            consumed[1] = dy;
            return;
        }

        // An upward scroll first takes back pending pull distance. For example, with 50 pending,
        // dy=20 leaves 30 pending, consumes 20 and moves the header to the damped 30.
        if (dy > 0 && pendingPullDistance > 0) {
            if (dy > pendingPullDistance) {
                consumed[1] = dy - (int) pendingPullDistance;
                pendingPullDistance = 0f;
            } else {
                pendingPullDistance -= dy;
                consumed[1] = dy;
            }
            updatePullOffset(pendingPullDistance);
        }

        final int[] parentConsumed = this.parentScrollConsumed;
        // Whatever is left is offered to this layout's own nested scrolling parent.
        if (dispatchNestedPreScroll(dx - consumed[0], dy - consumed[1], parentConsumed, null)) {
            consumed[0] += parentConsumed[0];
            consumed[1] += parentConsumed[1];
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // The parent scrolls first. Its reported offset is added to the unconsumed dy.
        dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, this.parentScrollOffset);
        int dy = dyUnconsumed + this.parentScrollOffset[1];
        // A negative dy with the content at its top is a downward pull. Each step smaller than
        // 300px adds its size to the pending distance; for example, dy=-40 adds 40.
        if (dy < 0 && !canChildScrollUp()) {
            int maxDy = -300;
            if (dy > maxDy) {
                pendingPullDistance += (float) Math.abs(dy);
                updatePullOffset(pendingPullDistance);
            }
        }
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        parentHelper.onNestedScrollAccepted(child, target, axes);
        startNestedScroll(axes & ViewCompat.SCROLL_AXIS_VERTICAL);
        // A nested scroll always starts from zero translation and no pending distance.
        startTranslationY = 0;
        pendingPullDistance = 0;

        nestedScrollActive = true;

    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {

        // While the header is showing, any nested scroll is accepted so that it can push the
        // header back.
        if (offset > 0) {
            return true;
        }

        return isEnabled() && (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }


    @Override
    public void onStopNestedScroll(View target) {
        parentHelper.onStopNestedScroll(target);
        nestedScrollActive = false;
        // If a pull is pending, its offset decides between refreshing and returning to the top.
        if (pendingPullDistance > 0) {
            onDragReleased(pendingPullDistance);
            pendingPullDistance = 0f;
        }
        stopNestedScroll();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!refreshing && refreshState == 3) {
            setRefreshState(0);
        }

        // Touch gets the same guards as interception.
        if (!isEnabled() || canChildScrollUp() || nestedScrollActive) {
            return false;
        }

        if (refreshing) {
            return false;
        }

        int action = MotionEventCompat.getActionMasked(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = MotionEventCompat.getPointerId(event, 0);
                isBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE: {

                int index = MotionEventCompat.findPointerIndex(event, activePointerId);
                if (index < 0)
                    return false;

                lastTouchY = MotionEventCompat.getY(event, index);
                // initialDownY and startTranslationY come from the ACTION_DOWN handled in
                // onInterceptTouchEvent.
                if (((lastTouchY - initialDownY) + startTranslationY) > touchSlop && !isBeingDragged) {
                    dragStartY = initialDownY + touchSlop;
                    isBeingDragged = true;
                }
                // The distance from the slop point is clamped at 0 and then damped by
                // updatePullOffset.
                dragDistance = lastTouchY - dragStartY;
                if (dragDistance < 0)
                    dragDistance = 0;

                if (isBeingDragged) {
                    updatePullOffset(dragDistance);
                }

                break;
            }
            case MotionEventCompat.ACTION_POINTER_DOWN: {
                int index = MotionEventCompat.getActionIndex(event);
                if (index < 0) {
                    return false;
                }
                // A newly added pointer becomes the active pointer.
                activePointerId = MotionEventCompat.getPointerId(event, index);
                break;
            }
            case MotionEventCompat.ACTION_POINTER_UP: {
                int index = MotionEventCompat.getActionIndex(event);
                // If the active pointer lifts, tracking moves to the first of the other pointers.
                if (MotionEventCompat.getPointerId(event, index) == activePointerId) {
                    activePointerId = MotionEventCompat.getPointerId(event, index == 0 ? 1 : 0);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                int index = MotionEventCompat.findPointerIndex(event, activePointerId);
                if (index < 0)
                    return false;

                // On release, offset is overwritten with half the raw distance plus the start
                // translation, and that value decides whether to refresh. For example, dragStartY
                // 124 and an up at 424 give offset 150.
                float dy = (MotionEventCompat.getY(event, index) - dragStartY) * 0.5f;
                offset = dy + startTranslationY;
                isBeingDragged = false;
                onDragReleased(dy);

                activePointerId = MotionEvent.INVALID_POINTER_ID;
                return false;
            }
            case MotionEvent.ACTION_CANCEL:
                isBeingDragged = false;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                setRefreshState(0);
                return false;
            default:
                break;
        }
        // Returning true keeps the rest of the gesture coming here.
        return true;
    }

    public void setHeaderView(RefreshHeader header) {
        if (this.header != null) {
            // Shown headers cache their root, so createView on the old header returns the view
            // already added, and removeView can take it out.
            View headerView = this.header.createView(this, getContext());
            removeView(headerView);
        }

        // The new header's type is stored, and initHeader then adds the new header's view.
        this.headerType = header.getType();
        this.header = header;
        initHeader();
    }

    @Override
    public void setNestedScrollingEnabled(boolean z) {
        this.childHelper.setNestedScrollingEnabled(z);
    }

    /**
     * Set a listener to be invoked when a refresh is triggered.
     */
    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setOnScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setRefreshComplete(long showRefreshingTime) {

        // When idle, the call only makes sure everything is at the start.
        if (refreshState == 0) {
            setRefreshState(0);
            return;
        }

        // The refresh stays visible for at least showRefreshingTime ms after entering state 3. For
        // example, with 1000 requested and 300 elapsed, the reset is posted 700ms later.
        long showTime = System.currentTimeMillis() - refreshStartTime;
        if (showTime < showRefreshingTime) {
            postDelayed(this::resetState, showRefreshingTime - showTime);
        } else {
            stopRefreshing();
        }

    }

    public boolean startNestedScroll(int i) {
        return childHelper.startNestedScroll(i);
    }

    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    /**
     * Refresh states: 0 idle, 1 pulling, 2 release to refresh, 3 refreshing.
     */
    public interface OnScrollListener {
        /**
         * offset is the current translation in pixels, offsetTo is the trigger distance (0 during
         * a reset with no header), and active is true only while the finger or a nested scroll
         * drives the pull.
         */
        void onScroll(float offset, int offsetTo, boolean active);

        void onStateChanged(int refreshState);
    }

    /**
     * Classes that wish to be notified when the swipe gesture correctly
     * triggers refresh should implement this interface.
     */
    public interface OnRefreshListener {
        /**
         * Called when a swipe gesture triggers a refresh.
         */
        void onRefresh();
    }

}
