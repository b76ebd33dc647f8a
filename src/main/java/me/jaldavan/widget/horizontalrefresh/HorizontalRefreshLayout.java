/*
 * Turns a horizontal over-drag on the content child into a pull that reveals a side view.
 * onInterceptTouchEvent claims the gesture only when horizontal movement passes the touch slop
 * toward an edge the content cannot scroll past and a view exists on that side. It records
 * pullingSide, rebases downX and enters PULLING. onTouchEvent then maps finger travel to offset.
 * applyOffset is the single place where the content and side views are translated from offset. On
 * release, animateTo either holds the side at its width in REFRESHING and calls the listener, or
 * slides back to 0 in IDLE. finishRefreshing ends a held refresh the same way.
 */
package me.jaldavan.widget.horizontalrefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Horizontal pull-to-refresh around one scrolling child (e.g. a ViewPager). When the child cannot
 * scroll further, dragging pulls in a header from the left ({@link #START}, refresh) or a footer
 * from the right ({@link #END}, load more); releasing past its width reports it to the
 * {@link RefreshListener} and holds it open until {@link #finishRefreshing()}.
 * Refresh mode 0 moves the content with the pull; mode 1 slides the header/footer over it.
 */
public class HorizontalRefreshLayout extends FrameLayout {

    /**
     * Used as indexes into refreshViews and views.
     */
    public static final int START = 0;
    public static final int END = 1;

    /**
     * These values are also handed to RefreshFooter.onStateChanged.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PULLING = 1;
    private static final int STATE_REFRESHING = 2;

    private final int touchSlop;
    private final RefreshFooter[] refreshViews = new RefreshFooter[2];
    private final View[] views = new View[2];
    private RefreshListener refreshCallback;
    private int refreshMode;
    private int state = STATE_IDLE;
    /**
     * -1 when no side is active. It is set when a pull is intercepted and cleared by animateTo(0).
     */
    private int pullingSide = -1;
    private float downX;
    private float downY;
    /**
     * Current pull in pixels. Positive reveals the start view, negative reveals the end view, and
     * 0 is closed.
     */
    private float offset;
    private ValueAnimator animator;

    public HorizontalRefreshLayout(Context context) {
        this(context, null);
    }

    public HorizontalRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setRefreshMode(int refreshMode) {
        this.refreshMode = refreshMode;
    }

    public void setRefreshCallback(RefreshListener callback) {
        this.refreshCallback = callback;
    }

    /**
     * Adds the view the given RefreshFooter creates on side {@link #START} or {@link #END}.
     */
    public void addRefreshView(RefreshFooter refreshView, int side) {
        if (side != START && side != END) {
            return;
        }
        // Replacing a side unbinds the old footer and removes its view before the new one is
        // added.
        if (views[side] != null) {
            refreshViews[side].onUnbind(views[side]);
            removeView(views[side]);
        }
        View view = refreshView.createView(this);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, side == START ? Gravity.START : Gravity.END);
        addView(view, lp);
        refreshViews[side] = refreshView;
        views[side] = view;
        refreshView.onBind(view);
        // Hides the new view. Its width is still 0 before layout, so onLayout applies the offset
        // again.
        applyOffset(0);
    }

    /**
     * Closes the open header/footer and returns to idle.
     */
    public void finishRefreshing() {
        if (pullingSide < 0) {
            return;
        }
        animateTo(0);
    }

    /**
     * The first child that is not a side view, in child order. Returns null when only side views
     * exist.
     */
    private View getContent() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != views[START] && child != views[END]) {
                return child;
            }
        }
        return null;
    }

    private int sideWidth(int side) {
        View view = views[side];
        return view == null ? 0 : view.getWidth();
    }

    /**
     * Repeated states are dropped. Only the active side's footer is told about a change.
     */
    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        if (pullingSide >= 0 && views[pullingSide] != null) {
            refreshViews[pullingSide].onStateChanged(newState, views[pullingSide]);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Translations depend on the measured side widths, so they are recomputed after every
        // layout.
        applyOffset(offset);
    }

    private void applyOffset(float value) {
        offset = value;
        View content = getContent();
        if (content != null) {
            // Mode 0 moves the content by the pull. Any other mode keeps the content still.
            content.setTranslationX(refreshMode == 0 ? value : 0);
        }
        if (views[START] != null) {
            // For a 120 px header: offset 0 gives -120 (hidden), 60 gives -60, and 120 gives 0
            // (fully shown). The end view mirrors this using min(value, 0).
            views[START].setTranslationX(-sideWidth(START) + Math.max(value, 0));
        }
        if (views[END] != null) {
            views[END].setTranslationX(sideWidth(END) + Math.min(value, 0));
        }
    }

    private void animateTo(float target) {
        // Cancelling first stops two animators from writing offset at once.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(200);
        animator.addUpdateListener(animation -> applyOffset((float) animation.getAnimatedValue()));
        // Notifies IDLE before pullingSide is cleared, so the closing side's footer still receives
        // it. Because the state leaves REFRESHING at the start of the slide, a new drag can be
        // intercepted while it is still sliding.
        if (target == 0) {
            setState(STATE_IDLE);
            pullingSide = -1;
        }
        animator.start();
    }

    private int sideFor(float dx) {
        View content = getContent();
        if (content == null) {
            return -1;
        }
        // A negative dx means the finger moves left. The end view can be pulled only when the
        // content cannot scroll further right.
        if (dx < 0 && views[END] != null && !content.canScrollHorizontally(1)) {
            return END;
        }
        if (dx > 0 && views[START] != null && !content.canScrollHorizontally(-1)) {
            return START;
        }
        return -1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing, every touch goes to the children.
        if (state == STATE_REFRESHING) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // DOWN is only recorded, not intercepted, so the child still receives it.
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // Requires the move to pass the slop and be more horizontal than vertical.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    int side = sideFor(dx);
                    if (side >= 0) {
                        pullingSide = side;
                        // Rebases the start point so the pull begins at 0 instead of jumping by
                        // the slop.
                        downX = ev.getX();
                        setState(STATE_PULLING);
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an active pull, FrameLayout handles the event.
        if (pullingSide < 0 || state != STATE_PULLING) {
            return super.onTouchEvent(event);
        }
        int width = sideWidth(pullingSide);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (animator != null) {
                    animator.cancel();
                }
                // The pull is half the finger travel, capped at 1.5 times the side width and held
                // to the side's sign. For example, width 100 and 400 px of travel toward the end
                // view give raw -200, clamped to -150.
                float raw = (event.getX() - downX) / 2f;
                float max = width * 1.5f;
                float value = pullingSide == END ? Math.max(-max, Math.min(0, raw)) : Math.min(max, Math.max(0, raw));
                float delta = value - offset;
                applyOffset(value);
                // Progress is abs(value) / width, so 1 means the release threshold. It is skipped
                // while the width is 0 to avoid dividing by zero.
                if (width > 0) {
                    refreshViews[pullingSide].onPull(Math.abs(value) / width, delta, views[pullingSide]);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only an UP with the side fully revealed starts a refresh. CANCEL always closes.
                if (width > 0 && Math.abs(offset) >= width && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    int side = pullingSide;
                    // Rests the side exactly at its width. pullingSide stays set so
                    // finishRefreshing can close it later.
                    animateTo(side == END ? -width : width);
                    setState(STATE_REFRESHING);
                    if (refreshCallback != null) {
                        if (side == END) {
                            refreshCallback.onLoadMore();
                        } else {
                            refreshCallback.onRefresh();
                        }
                    }
                } else {
                    animateTo(0);
                }
                return true;
            // Any other action during a pull is consumed.
            default:
                return true;
        }
    }
}
