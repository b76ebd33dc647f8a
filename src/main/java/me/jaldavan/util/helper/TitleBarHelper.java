/*
 * Turns a short tap on a view into a scroll-to-top request. On press it records the raw screen
 * coordinates of the finger. If the release lands within 200 pixels of that point on both axes, it
 * briefly disables clicks on the view and calls the listener's toTop with the stored position. The
 * attachTopTouch helpers install a new instance on a view; the activity and fragment variants look
 * the view up by id and pass the screen itself as the listener.
 */
package me.jaldavan.util.helper;

import android.annotation.SuppressLint;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;

import me.jaldavan.ui.activity.base.BaseStateListActivity;
import me.jaldavan.ui.fragment.base.BaseStateListFragment;
import me.jaldavan.util.ViewUtils;

/**
 * TitleBar处理类，点击时回到顶部
 */

public class TitleBarHelper implements View.OnTouchListener {
    private final ToTopListener listener;
    private float downX;
    private float downY;
    private final int position;

    public interface ToTopListener {
        void toTop(int position);
    }

    public TitleBarHelper(ToTopListener listener, int position) {
        this.listener = listener;
        // Negative positions are clamped to 0, so the view-only helper's -1 reaches toTop as 0.
        if (position < 0) position = 0;
        this.position = position;
    }

    public static void attachTopTouch(@NonNull View view, @NonNull ToTopListener listener) {
        view.setOnTouchListener(new TitleBarHelper(listener, -1));
    }

    public static void attachTopTouch(BaseStateListActivity activity, @IdRes int touchViewId, int position) {
        View view = activity.findViewById(touchViewId);
        if (view == null) {
            // When the id matches no view, only an error is reported and no listener is installed.
            ErrorLogger.reportBadArgument("touchViewId 找不到对应的View");
        } else {
            view.setOnTouchListener(new TitleBarHelper(activity, position));
        }
    }

    public static void attachTopTouch(BaseStateListFragment fragment, @IdRes int touchViewId, int position) {
        View view = fragment.findViewById(touchViewId);
        if (view == null) {
            ErrorLogger.reportBadArgument("touchViewId 找不到对应的View");
        } else {
            view.setOnTouchListener(new TitleBarHelper(fragment, position));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (listener == null) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // Raw coordinates are screen-relative. For example, a press at (100, 50) and a
                // release at (250, 60) gives dx 150 and dy 10, both under 200, so it counts as a
                // tap.
                if (Math.abs(event.getRawX() - downX) < 200
                        && Math.abs(event.getRawY() - downY) < 200) {
                    ViewUtils.disableClickTemporarily(view, 500);
                    listener.toTop(position);
                }
                break;
            default:
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own touch and click handling
        // still runs.
        return false;
    }
}
