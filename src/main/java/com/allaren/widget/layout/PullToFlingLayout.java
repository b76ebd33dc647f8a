/*
 * Lets the user drag the content of a frame layout along one axis by scrolling the layout itself,
 * then settles or flings it on release. onInterceptTouchEvent decides whether to claim a gesture,
 * yielding it to the content child when that child can scroll the same way. onTouchEvent then
 * follows the finger through scrollByDelta, and handleRelease turns the release velocity into
 * either a settle (back to 0, or to one full page when past the trigger distance) or a decaying
 * fling. FlingAnimator and ScrollAnimator both move the shared scroll position through
 * scrollToAndNotify. Every state change goes through setScrollState, and cancelAnimations is
 * called before any new movement begins.
 */
package com.allaren.widget.layout;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PullToFlingLayout extends FrameLayout {

    private static final int INVALID_POINTER = -1;

    /* 滑动监听 */
    public interface OnScrollListener {
        void onScroll(int scrollX, int scrollY);
    }

    /* 滚动状态监听 */
    public interface OnScrollStateChangeListener {
        void onScrollStateChanged(@ScrollState int previousState, @ScrollState int newState);
    }

    /* 空闲状态 */
    public static final int SCROLL_STATE_IDLE = 0;
    /* 拖拽状态 */
    public static final int SCROLL_STATE_DRAGGING = 1;
    /* 程序控制滚动状态 */
    public static final int SCROLL_STATE_SETTLING = 2;
    /* 惯性滚动状态 */
    public static final int SCROLL_STATE_FLING = 3;

    @IntDef({SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING, SCROLL_STATE_FLING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ScrollState {
    }

    /* 垂直方向 */
    public static final int ORIENTATION_VERTICAL = 1;
    /* 水平方向 */
    public static final int ORIENTATION_HORIZONTAL = 0;

    @IntDef({ORIENTATION_HORIZONTAL, ORIENTATION_VERTICAL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface OrientationMode {
    }

    /* 滑动监听 */
    private OnScrollListener scrollListener;

    /* 滚动状态变化监听 */
    private OnScrollStateChangeListener scrollStateListener;

    /* 允许多指触摸控制 */
    private boolean allowMultiTouch = false;

    /* 滑动事件触发距离 */
    private int triggerDistance;

    /* 有效触摸 ID */
    private int activePointerId = INVALID_POINTER;

    /* 最小速度阈值，达到此速度会触发惯性滑动 */
    private int minimumVelocity;
    /* 惯性动画的最小初始速度 */
    private int minimumAnimationVelocity;
    /* 最大速度 */
    private int maximumFlingVelocity;

    /* 速度测算者 */
    private VelocityTracker velocityTracker;

    /* 用来测算拖拽逻辑的 */
    private float lastMotionX;
    /**
     * lastMotionX/Y hold the finger position already applied to the scroll; scrollByDelta also
     * folds the truncated fraction of each step into them.
     */
    private float lastMotionY;
    /**
     * downX/downY are the ACTION_DOWN position; drag start measures slop from them and rebases
     * lastMotion relative to them.
     */
    private float downX;
    private float downY;

    /* 当前拖拽状态 */
    private boolean isDragging;
    /* 忽略之后的数据直到 ACTION_UP or ACTION_CANCEL，通常是由于子 View 处理了事件而导致 */
    private boolean ignoreTouch;

    /* 控制方向模式 */
    @OrientationMode
    private int orientation = ORIENTATION_VERTICAL;

    /* 当前的滚动状态  */
    @ScrollState
    private int scrollState;

    /**
     * Pixel threshold a finger must exceed along the axis before a drag starts, in both touch
     * handlers.
     */
    private int pagingTouchSlop;

    /* 惯性动画 */
    private FlingAnimator flingAnimator;
    /**
     * Both animators are null until first used; a new instance replaces the old one for each fling
     * or smooth scroll.
     */
    private ScrollAnimator scrollAnimator;

    /* 内容 view */
    private View contentView;

    public PullToFlingLayout(Context context) {
        this(context, null);
    }

    public PullToFlingLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public PullToFlingLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Reads the four attributes indexed by ResourceIds.Styleable; the two velocity defaults
        // are 1500dp and 1600dp converted to pixels, and a trigger distance of 0 defers to
        // onSizeChanged.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.PullToFlingLayout,
                defStyleAttr, 0);
        minimumVelocity = typedArray.getDimensionPixelOffset(ResourceIds.Styleable.PullToFlingLayout_ptf_minimum_velocit,
                dpToPx(context, 1500));
        minimumAnimationVelocity = typedArray.getDimensionPixelOffset(ResourceIds.Styleable.PullToFlingLayout_ptf_exercise_minimum_velocit,
                dpToPx(context, 1600));
        triggerDistance = typedArray.getDimensionPixelOffset(ResourceIds.Styleable.PullToFlingLayout_ptf_trigger_distance, 0);
        orientation = typedArray.getInt(ResourceIds.Styleable.PullToFlingLayout_ptf_orientation, ORIENTATION_VERTICAL);
        // Recycling returns the TypedArray to the framework, so every read must come before this
        // line.
        typedArray.recycle();
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        pagingTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /* 重写修正 View 自带的两个可滚动函数结果 */
    @Override
    public boolean canScrollVertically(int direction) {
        // Both overrides ignore direction: the layout reports itself scrollable both ways along
        // its own axis and never along the other.
        return orientation == ORIENTATION_VERTICAL;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return orientation == ORIENTATION_HORIZONTAL;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels running fling and scroll animators, so no update keeps scrolling a detached
        // view.
        cancelAnimations();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Index 0 makes the child the content view; otherwise the first child added fills it, so
        // addView(a) then addView(b, 0) leaves b as content.
        if (index == 0) {
            this.contentView = child;
        }
        if (this.contentView == null) {
            this.contentView = child;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        // Disabled, up, cancel, or a second finger without multi-touch all reset the drag state
        // and return false so the event goes to the children.
        if (!isEnabled() || (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP || (!allowMultiTouch && action == MotionEvent.ACTION_POINTER_DOWN))) {
            isDragging = false;
            ignoreTouch = false;
            activePointerId = INVALID_POINTER;
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            return false;
        }
        // 避免重复消耗，此 View 消耗了的话，直接在此处返回，除 ACTION_DOWN 事件外
        if (action != MotionEvent.ACTION_DOWN) {
            if (isDragging) {
                return true;
            }
            if (ignoreTouch) {
                return false;
            }
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (activePointerId == INVALID_POINTER) {
                    break;
                }
                final int pointerIndex = MotionEventCompat.findPointerIndex(event, activePointerId);
                // getSafeX/getSafeY return 0 if the pointer lookup throws, so a bad index reads as
                // coordinate 0 instead of crashing.
                final float x = getSafeX(event, pointerIndex);
                final float dx = x - lastMotionX;
                final float xDiff = Math.abs(dx);
                final float y = getSafeY(event, pointerIndex);
                // dy is measured from downY; dx from lastMotionX, which still equals downX until a
                // pointer change or a claim moves it.
                final float dy = y - downY;
                final float yDiff = Math.abs(dy);
                // (int) -dy asks whether the child can scroll against the finger: finger moving
                // down by 12 checks canScrollVertically(-12), so a list not yet at its top keeps
                // the gesture.
                if (orientation == ORIENTATION_VERTICAL && dy != 0 && canChildScrollVertically((int) -dy)) {
                    // 垂直拖拽情况下，当前是垂直模式并且子 View 在垂直方向可以滚动，直接返回 false
                    lastMotionX = x;
                    lastMotionY = y;
                    ignoreTouch = true;
                    return false;
                } else if (orientation == ORIENTATION_HORIZONTAL && dx != 0 && canChildScrollHorizontally((int) -dx)) {
                    // 水平拖拽情况下，当前是水平模式并且可以在水平方向滚动，直接返回 false
                    lastMotionX = x;
                    lastMotionY = y;
                    ignoreTouch = true;
                    return false;
                }
                // A claim needs more than the slop along the axis and more than twice the cross
                // movement: with slop 16 and dy 40, dx 15 claims but dx 25 does not.
                if (orientation == ORIENTATION_VERTICAL && (yDiff > pagingTouchSlop && yDiff * 0.5f > xDiff) ||
                        orientation == ORIENTATION_HORIZONTAL && (xDiff > pagingTouchSlop && xDiff * 0.5f > yDiff)) {
                    isDragging = true;
                    requestParentDisallowIntercept(true);
                    setScrollState(SCROLL_STATE_DRAGGING);
                    // Rebasing to down ± slop makes the first scroll only the travel beyond the
                    // slop: downY 100, slop 16, y 140 gives lastMotionY 116 and a first scroll of
                    // −24.
                    lastMotionX = dx > 0 ? downX + pagingTouchSlop : downX - pagingTouchSlop;
                    lastMotionY = dy > 0 ? downY + pagingTouchSlop : downY - pagingTouchSlop;
                } else if (orientation == ORIENTATION_HORIZONTAL && yDiff > pagingTouchSlop ||
                        orientation == ORIENTATION_VERTICAL && xDiff > pagingTouchSlop) {
                    // 垂直模式移动方向下，如果水平方向移动的多，就认为是子 View 要处理此事件
                    ignoreTouch = true;
                }
                if (isDragging) {
                    // 拖拽状态下，跟随移动
                    scrollByDelta(x, y);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                lastMotionX = downX = event.getX();
                lastMotionY = downY = event.getY();
                activePointerId = MotionEventCompat.getPointerId(event, 0);
                ignoreTouch = false;
                // A down during a settle animation cancels it and starts dragging at once, so the
                // finger picks up the content where it is.
                if (scrollState == SCROLL_STATE_SETTLING && isAnimating()) {
                    // Let the user 'catch' the pager as it animates.
                    cancelAnimations();
                    isDragging = true;
                    requestParentDisallowIntercept(true);
                    setScrollState(SCROLL_STATE_DRAGGING);
                } else {
                    isDragging = false;
                }
                break;
            case MotionEventCompat.ACTION_POINTER_UP:
                onPointerUp(event);
                break;
        }
        // The tracker gets every event seen here, including down, so the release velocity covers
        // the whole gesture.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        return isDragging;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down events flagged as screen-edge touches are refused.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getEdgeFlags() != 0) {
            return false;
        }
        if (contentView == null) {
            return false;
        }
        // While a fling runs, touches are refused, so a fling cannot be caught by the finger here.
        if (isFlinging()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        final int action = event.getAction();
        int pointerIndex;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                cancelAnimations();
                lastMotionX = downX = event.getX();
                lastMotionY = downY = event.getY();
                activePointerId = MotionEventCompat.getPointerId(event, 0);
                break;

            case MotionEvent.ACTION_MOVE:
                if (!isDragging) {
                    pointerIndex = MotionEventCompat.findPointerIndex(event, activePointerId);
                    final float x = getSafeX(event, pointerIndex);
                    final float dx = Math.abs(x - lastMotionX);
                    final float y = getSafeY(event, pointerIndex);
                    final float dy = Math.abs(y - lastMotionY);
                    // Drag start here is looser than in onTouchEvent's interception path: past the
                    // slop and larger than the cross movement, measured from lastMotion, not twice
                    // as large.
                    if ((orientation == ORIENTATION_VERTICAL && dy > pagingTouchSlop && (dy > dx))
                            || (orientation == ORIENTATION_HORIZONTAL && (dx > pagingTouchSlop && dx > dy))) {
                        isDragging = true;
                        requestParentDisallowIntercept(true);
                        // Same rebase as in interception, so taking over here does not jump by the
                        // slop.
                        lastMotionX = x - downX > 0 ? downX + pagingTouchSlop :
                                downX - pagingTouchSlop;
                        lastMotionY = y - downY > 0 ? downY + pagingTouchSlop :
                                downY - pagingTouchSlop;
                        setScrollState(SCROLL_STATE_DRAGGING);

                        final ViewParent parent = getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }

                if (isDragging) {
                    pointerIndex = MotionEventCompat.findPointerIndex(event, activePointerId);
                    final float x = getSafeX(event, pointerIndex);
                    final float y = getSafeY(event, pointerIndex);
                    scrollByDelta(x, y);
                }
                break;
            case MotionEventCompat.ACTION_POINTER_UP:
                onPointerUp(event);
                // After the pointer switch, the baseline is read again from whichever pointer is
                // now active.
                lastMotionY = getSafeY(event, MotionEventCompat.findPointerIndex(event, activePointerId));
                lastMotionX = getSafeX(event, MotionEventCompat.findPointerIndex(event, activePointerId));
                break;
            // A new finger becomes the active pointer with its own position as baseline, so
            // scrolling continues without a jump.
            case MotionEventCompat.ACTION_POINTER_DOWN: {
                final int index = MotionEventCompat.getActionIndex(event);
                lastMotionY = getSafeY(event, index);
                lastMotionX = getSafeX(event, index);
                activePointerId = MotionEventCompat.getPointerId(event, index);
                break;
            }
            case MotionEvent.ACTION_UP:
            // Up and cancel both end the gesture through handleRelease.
            case MotionEvent.ACTION_CANCEL:
                activePointerId = INVALID_POINTER;
                handleRelease();
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    /* 平滑滚动到目标位置 */
    public void smoothScrollTo(int targetX, int targetY, int velocityX, int velocityY) {
        smoothScrollToWithInterpolator(targetX, targetY, velocityX, velocityY, null);
    }

    /* 平滑滚动到目标位置，该模式下支持自定义插值器设置 */
    public void smoothScrollToWithInterpolator(int targetX, int targetY, int velocityX, int velocityY, TimeInterpolator interpolator) {
        // Cancelling first means the start position below is read after any earlier animation
        // stopped.
        cancelAnimations();
        final int scrollX = this.getScrollX();
        final int scrollY = this.getScrollY();
        final int dx = targetX - scrollX;
        final int dy = targetY - scrollY;
        if (dx == 0 && dy == 0) {
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }
        setScrollState(SCROLL_STATE_SETTLING);
        final float overScrollRatio;
        final float distance;
        // The weight is half the view size plus up to a small share more for longer travel; ratio
        // is the travel over the full size, capped at 1.
        if (orientation == ORIENTATION_VERTICAL) {
            final int height = getHeight();
            distance = height / 2;
            overScrollRatio = Math.min(1f, 1f * Math.abs(dy) / height);
        } else {
            final int width = getWidth();
            distance = width / 2;
            overScrollRatio = Math.min(1f, 1f * Math.abs(dx) / width);
        }
        final float distanceInfluenceForSnapDuration = distance + distance * distortInterpolation(overScrollRatio);
        final int velocity = orientation == ORIENTATION_VERTICAL ? Math.abs(velocityY) : Math.abs(velocityX);
        int totalDuration;
        // velocity 需为正值
        if (velocity > 0) {
            // For example height 800, dy 400 and velocity 4000: ratio 0.5 adds nothing, weight
            // 400, round(100) × 4 = 400 ms, which the cap below cuts to 350.
            totalDuration = 4 * Math.round(1000 * Math.abs(distanceInfluenceForSnapDuration / velocity));
        } else {
            // With no velocity the duration is fixed: 350 ms for an overshoot interpolator,
            // otherwise 200 ms.
            totalDuration = interpolator instanceof OvershootInterpolator ? 350 : 200;
        }
        totalDuration = Math.min(totalDuration, 350);
        scrollAnimator = new ScrollAnimator(targetX, targetY, totalDuration);
        if (interpolator != null) {
            scrollAnimator.setInterpolator(interpolator);
        }
        scrollAnimator.start();
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 如果没有设置，垂直方向取高度的 1/4，水平方向取宽度的 1/3
        if (triggerDistance <= 0) {
            triggerDistance = orientation == ORIENTATION_VERTICAL ? getHeight() / 4 : getWidth() / 3;
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public PullToFlingLayout setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
        return this;
    }

    @ScrollState
    public int getScrollState() {
        return scrollState;
    }

    /**
     * ValueAnimator.cancel also delivers each animator's onAnimationEnd, so the end handlers below
     * run here too.
     */
    private void cancelAnimations() {
        if (isFlinging()) {
            flingAnimator.cancel();
        }
        if (isScrollAnimating()) {
            scrollAnimator.cancel();
        }
    }

    /**
     * Only positive velocities are raised to minimumAnimationVelocity; negative ones pass through
     * unchanged.
     */
    private void startFling(int velocityX, int velocityY) {
        setScrollState(SCROLL_STATE_FLING);
        if (velocityX > 0 && velocityX < minimumAnimationVelocity) {
            velocityX = minimumAnimationVelocity;
        }

        if (velocityY > 0 && velocityY < minimumAnimationVelocity) {
            velocityY = minimumAnimationVelocity;
        }
        // Dividing by 60 turns pixels per second into the pixels FlingAnimator adds on each
        // update: 3000 px/s becomes 50 per update.
        flingAnimator = new FlingAnimator(velocityX / 60f, velocityY / 60f);
        flingAnimator.start();
    }

    private void setScrollState(@ScrollState int newState) {
        // Repeated states are swallowed, so the listener only sees real transitions.
        if (scrollState == newState) {
            return;
        }
        if (scrollStateListener != null) {
            // The listener runs before the field changes, so getScrollState inside the callback
            // still returns the previous state.
            scrollStateListener.onScrollStateChanged(scrollState, newState);
        }
        scrollState = newState;
    }

    private boolean isAnimating() {
        return isFlinging() || isScrollAnimating();
    }

    private boolean isScrollAnimating() {
        return scrollAnimator != null && scrollAnimator.isRunning();
    }

    private boolean isFlinging() {
        return flingAnimator != null && flingAnimator.isRunning();
    }

    /**
     * When the lifted finger was the active one, the other pointer (index 1 or 0) takes over and
     * becomes the baseline.
     */
    private void onPointerUp(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        if (MotionEventCompat.getPointerId(ev, pointerIndex) == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastMotionX = getSafeX(ev, newPointerIndex);
            lastMotionY = getSafeY(ev, newPointerIndex);
            activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
            if (velocityTracker != null) {
                // Clearing drops the lifted finger's samples so the release velocity reflects only
                // the remaining one.
                velocityTracker.clear();
            }
        }
    }

    private void handleRelease() {
        cancelAnimations();
        final VelocityTracker velocityTracker = this.velocityTracker;
        // Units of 1000 give pixels per second, capped at the system maximum fling velocity.
        velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
        final int initialVelocityX, initialVelocityY;
        if (orientation == ORIENTATION_VERTICAL) {
            // 速度方向与滚动方向相反，所以需要颠倒值
            initialVelocityY = -(int) VelocityTrackerCompat.getYVelocity(velocityTracker, activePointerId);
        } else {
            initialVelocityY = 0;
        }
        if (orientation == ORIENTATION_HORIZONTAL) {
            initialVelocityX = -(int) VelocityTrackerCompat.getXVelocity(velocityTracker, activePointerId);
        } else {
            initialVelocityX = 0;
        }

        // 两个方向达不到有效速度则 settle ，否则开始 fling
        if ((orientation == ORIENTATION_VERTICAL && Math.abs(initialVelocityY) < minimumVelocity) ||
                (orientation == ORIENTATION_HORIZONTAL && Math.abs(initialVelocityX) < minimumVelocity)) {
            settle(initialVelocityX, initialVelocityY);
        } else {
            startFling(initialVelocityX, initialVelocityY);
        }

        // Drag state is cleared after the settle or fling has started, ready for the next gesture.
        isDragging = false;
        ignoreTouch = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            this.velocityTracker = null;
        }
    }

    /**
     * Any exception is printed and 0 is returned, so callers cannot tell a failed lookup from a
     * real 0.
     */
    private static float getSafeY(MotionEvent event, int pointerIndex) {
        try {
            return MotionEventCompat.getY(event, pointerIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private static float getSafeX(MotionEvent event, int pointerIndex) {
        try {
            return MotionEventCompat.getX(event, pointerIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The scroll moves by finger travel since lastMotion, truncated to whole pixels; the dropped
     * fraction is added back to lastMotion so it counts next time: scrollY 10, lastMotionY 100, y
     * 97.3 scrolls to 12 and leaves lastMotionY 98.0.
     */
    private void scrollByDelta(float x, float y) {
        if (orientation == ORIENTATION_VERTICAL) {
            final float startOffset = lastMotionY - y;
            lastMotionY = y;
            float expectScrollOffset = getScrollY() + startOffset;
            lastMotionY += expectScrollOffset - (int) expectScrollOffset;
            int targetScroll = (int) (expectScrollOffset);
            scrollToAndNotify(getScrollX(), targetScroll);
        } else {
            final float startOffset = lastMotionX - x;
            lastMotionX = x;
            float expectScrollOffset = getScrollX() + startOffset;
            lastMotionX += expectScrollOffset - (int) expectScrollOffset;
            int targetScroll = (int) (expectScrollOffset);
            scrollToAndNotify(targetScroll, getScrollY());
        }
    }

    /**
     * 滑动停靠
     *
     * @param xVelocity x 轴方向速度
     * @param yVelocity y 轴方向速度
     */
    private void settle(int xVelocity, int yVelocity) {
        // Past the trigger distance the content snaps to one full page in the same direction,
        // because size × scroll / |scroll| is ±size: trigger 300, height 1200, scrollY −450 goes
        // to −1200.
        boolean springBack = true;
        if (orientation == ORIENTATION_VERTICAL) {
            final int scrollHeight = getScrollY();
            final int fixedHeight = scrollHeight > 0 ? scrollHeight : -scrollHeight;
            // With scroll 0 this test fails even when the trigger is 0, so the division below
            // never sees a zero divisor.
            if (fixedHeight > triggerDistance) {
                smoothScrollTo(0, getHeight() * scrollHeight / fixedHeight, 0, 0);
                springBack = false;
            }
        } else if (orientation == ORIENTATION_HORIZONTAL) {
            final int scrollWidth = getScrollX();
            final int fixedWidth = scrollWidth > 0 ? scrollWidth : -scrollWidth;
            if (fixedWidth > triggerDistance) {
                smoothScrollTo(getWidth() * scrollWidth / fixedWidth, 0, 0, 0);
                springBack = false;
            }
        }
        if (springBack) {
            // Springing back to 0 reuses the release velocity to set the duration; page snaps pass
            // 0 and take the fixed duration.
            smoothScrollTo(0, 0, xVelocity, yVelocity);
        }
    }

    /**
     * Variation of {@link #scrollTo} that notifies attached scroll callbacks of the new location.
     */
    private void scrollToAndNotify(int x, int y) {
        // The listener fires only when the position really changes, and before the scroll, so
        // getScrollX/Y inside it still return the old values.
        if ((getScrollX() != x || getScrollY() != y) && scrollListener != null) {
            scrollListener.onScroll(x, y);
        }
        super.scrollTo(x, y);
    }

    /* 告诉父容器不要拦截事件 */
    private void requestParentDisallowIntercept(boolean disallowIntercept) {
        final ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    /* 测试 View 是否可以垂直滑动 */
    private boolean canChildScrollVertically(int direction) {
        return ViewCompat.canScrollVertically(contentView, direction);
    }

    /* 测试 View 是否可以水平滑动 */
    private boolean canChildScrollHorizontally(int direction) {
        return ViewCompat.canScrollHorizontally(contentView, direction);
    }

    /* 惯性动画 */
    private class FlingAnimator extends ValueAnimator implements ValueAnimator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

        // x、y 方向每帧的移动量
        private float[] velocities;

        public FlingAnimator(float velocityX, float velocityY) {
            super();
            setFloatValues(0, 1f);
            setDuration(10000L);
            addUpdateListener(this);
            addListener(this);
            velocities = new float[]{velocityX, velocityY};
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Within one page of 0 the position settles to 0 or a full page; beyond it the state
            // just goes idle where the fling stopped.
            if ((orientation == ORIENTATION_HORIZONTAL && Math.abs(getScrollX()) < getWidth()) ||
                    (orientation == ORIENTATION_VERTICAL && Math.abs(getScrollY()) < getHeight())) {
                settle(0, 0);
            } else {
                setScrollState(SCROLL_STATE_IDLE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // 50 px per update with the 0.98 decay drops below speed 1 after about 194 updates.
            boolean contentInnerView = scrollByAndCheckBounds(velocities[0], velocities[1]);
            velocities[0] *= 0.98F;
            velocities[1] *= 0.98F;
            final double speed = distance(0, 0, velocities[0], velocities[1]);
            // cancel also delivers onAnimationEnd above, which picks settle or idle.
            if (!contentInnerView || speed < 1.0F) {
                // 越界或速度过小时停止
                animation.cancel();
            }
        }

        // 两点间的距离
        public float distance(float x, float y, float x1, float y1) {
            float dx = x - x1, dy = y - y1;
            return (float) Math.sqrt(dx * dx + dy * dy);
        }

        /**
         * Offsets are truncated to whole pixels before scrolling; returns false once the new
         * position is more than one full width or height past 0.
         */
        private boolean scrollByAndCheckBounds(float offsetX, float offsetY) {
            scrollToAndNotify(getScrollX() + (int) offsetX, getScrollY() + (int) offsetY);
            final int scrollY = getScrollY();
            final int scrollX = getScrollX();
            if (orientation == ORIENTATION_VERTICAL) {
                if (scrollY < -getHeight() || scrollY > getHeight()) {
                    return false;
                }
            } else {
                if (scrollX < -getWidth() || scrollX > getWidth()) {
                    return false;
                }
            }
            return true;
        }
    }

    private class ScrollAnimator extends ValueAnimator implements ValueAnimator.AnimatorListener,
            ValueAnimator.AnimatorUpdateListener {

        private final float startScrollX;
        private final float startScrollY;
        private final float targetX;
        private final float targetY;

        /**
         * targetX and targetY are absolute scroll positions, not offsets: the animated value runs from
         * 1 to 0, moving from the start scroll position to the target.
         */
        public ScrollAnimator(float targetX, float targetY, long duration) {
            super();
            setFloatValues(1f, 0f);
            setDuration(duration);
            addUpdateListener(this);
            addListener(this);
            this.targetX = targetX;
            this.targetY = targetY;
            this.startScrollX = PullToFlingLayout.this.getScrollX();
            this.startScrollY = PullToFlingLayout.this.getScrollY();
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            setScrollState(SCROLL_STATE_IDLE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            final float offset = (Float) animation.getAnimatedValue();
            // With the value running from 1 to 0, start −450 and target −1200 at value 0.5 give
            // −825; an overshoot interpolator drives the value below 0, carrying the position past
            // the target before returning.
            scrollToAndNotify((int) (offset * (startScrollX - targetX) + targetX), (int) (offset * (startScrollY - targetY) + targetY));
        }
    }

    @SuppressWarnings("SuspicousNameCombination")
    private float distortInterpolation(float ratio) {
        final double f = (ratio - 0.5f);
        final double dis = 0.4712389167638204;
        return (float) Math.sin((float) (dis * f));
    }

    private static int dpToPx(Context context, float dp) {
        // Converts using the display density and truncates toward zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

}
