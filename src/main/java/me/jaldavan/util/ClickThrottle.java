/*
 * Throttles repeated clicks by keeping the time of the last accepted click in a per-target slot
 * chosen by a resource id: a view tag for views and activities, or an entry in `extraViews` for a
 * `BaseFragment`. The `isClickTooFast` overloads read that slot and either reject the click or
 * store the current time. The `mark*` and `set*` methods write the same slot directly, so calling
 * them with the same tag id resets or moves the throttle window.
 */
package me.jaldavan.util;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.View;

import me.jaldavan.R;
import me.jaldavan.ui.fragment.base.BaseFragment;

/**
 * @describe 页面防重复点击
 */
public class ClickThrottle {

    public static void markActivityTime(Activity activity, @IdRes int tagId) {
        if (activity == null) {
            return;
        }
        // An activity's timestamp lives on its window's decor view, so every activity-level call
        // with the same tag id shares one slot with view-level calls on that decor view.
        markViewTime(activity.getWindow().getDecorView(), tagId);
    }

    public static void markViewTime(View view, @IdRes int tagId) {
        if (view == null) {
            return;
        }
        // `View.setTag(int, Object)` needs an application resource id as key; the platform throws
        // `IllegalArgumentException` for other keys, which is why the tag ids carry `@IdRes`.
        view.setTag(tagId, System.currentTimeMillis());
    }

    public static void markFragmentTime(BaseFragment fragment, @IdRes int tagId) {
        if (fragment == null) {
            return;
        }
        // Fragment timestamps go into the fragment's `extraViews` container under the tag id, not
        // onto a view, so they do not depend on the fragment's view existing.
        fragment.extraViews.append(tagId, System.currentTimeMillis());
    }

    /**
     * 判断是否快速连续点击数小于给定时间, 如果是则返回true, 否则更新点击时间并返回false
     *
     * @param duration
     * @return 是否快速点击连续
     */
    public static boolean isClickTooFast(Activity activity, long duration, @IdRes int tagId) {
        return activity != null && isClickTooFast(activity.getWindow().getDecorView(), duration, tagId);
    }

    /**
     * 判断是否快速连续点击数小于给定时间, 如果是则返回true, 否则更新点击时间并返回false
     *
     * @param duration
     * @return 是否快速点击连续
     */
    public static boolean isClickTooFast(View view, long duration, @IdRes int tagId) {
        if (view == null) {
            return false;
        }
        // A zero or negative duration disables throttling: the call still stamps the current time
        // so that later calls with a positive duration measure from here.
        if (duration <= 0) {
            view.setTag(tagId, System.currentTimeMillis());
            return false;
        }

        // The slot must hold a `Long` (or nothing); any other object stored under this tag id
        // makes the cast fail with `ClassCastException`.
        Long lastTime = (Long) view.getTag(tagId);
        boolean tooFast;
        // A rejected click does not refresh the stamp, so the window runs from the last accepted
        // click. For example, with duration 500 and a stamp of 1000, a click at 1300 gives 300 <
        // 500 and returns true; a click at 1600 gives 600, stores 1600 and returns false.
        if (lastTime != null && System.currentTimeMillis() - lastTime < duration) {
            tooFast = true;

        } else {
            view.setTag(tagId, System.currentTimeMillis());
            tooFast = false;
        }
        return tooFast;
    }

    /**
     * 判断是否快速连续点击数小于给定时间, 如果是则返回true, 否则更新点击时间并返回false
     *
     * @param duration
     * @return 是否快速点击连续
     */
    public static boolean isClickTooFast(@NonNull BaseFragment fragment, long duration) {
        return isClickTooFast(fragment, duration, R.id.lastTime);
    }

    /**
     * 判断是否快速连续点击数小于给定时间, 如果是则返回true, 否则更新点击时间并返回false
     *
     * @param duration
     * @return 是否快速点击连续
     */
    public static boolean isClickTooFast(BaseFragment fragment, long duration, @IdRes int tagId) {
        if (fragment == null) {
            return false;
        }
        if (duration <= 0) {
            fragment.extraViews.append(tagId, System.currentTimeMillis());
            return false;
        }

        // Same rule as the view overload, but reading and writing the fragment's `extraViews`
        // entry; a missing entry counts as no earlier click.
        Long lastTime = (Long) fragment.extraViews.get(tagId);
        boolean tooFast;
        if (lastTime != null && System.currentTimeMillis() - lastTime < duration) {
            tooFast = true;

        } else {
            fragment.extraViews.append(tagId, System.currentTimeMillis());
            tooFast = false;
        }
        return tooFast;
    }

    /**
     * Unlike `mark*`, these store a caller-supplied time, so a later value pushes the throttle
     * window forward and an older one ends it early.
     */
    public static void setActivityTime(Activity activity, long time, @IdRes int tagId) {
        if (activity == null) {
            return;
        }
        setViewTime(activity.getWindow().getDecorView(), time, tagId);
    }

    public static void setViewTime(View view, long time, @IdRes int tagId) {
        if (view == null) {
            return;
        }
        view.setTag(tagId, time);
    }

    public static void setFragmentTime(BaseFragment fragment, long time, @IdRes int tagId) {
        if (fragment == null) {
            return;
        }
        fragment.extraViews.append(tagId, time);
    }

}
