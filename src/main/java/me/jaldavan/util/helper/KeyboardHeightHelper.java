/*
 * Watches an activity's global layouts and reports the soft keyboard height to a listener. attach
 * registers a layout listener on the first child of the content frame. On each pass it compares
 * the window's visible display height, plus a learned status bar height, with the frame height. It
 * reports a height when the gap exceeds a quarter of the frame and reports hiding when the gap
 * shrinks again.
 */
package me.jaldavan.util.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;

/**
 * Helper class for detecting keyboard opening and closing
 */
public class KeyboardHeightHelper {

    /**
     * Result indicating when keyboard has opened or closed
     */
    public interface KeyboardHeightListener {
        /**
         * Receives the gap in pixels, or 0 when the content view was already shorter than the
         * screen height minus half that gap.
         */
        void onHeightChanged(int height);

        /**
         * Called when the gap falls to a quarter of the frame height or less, but not on the first
         * layout, while lastHeight is still 0.
         */
        void onKeyboardHidden();
    }

    int statusBarHeight = 0;
    Context context;
    private View contentView;
    private int lastHeight;

    public static void attach(Activity activity, KeyboardHeightListener resultListener) {
        new KeyboardHeightHelper(activity, resultListener);
    }

    private int getVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }

    private KeyboardHeightHelper(Activity activity, final KeyboardHeightListener resultListener) {
        context = activity;
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(() -> onLayoutChanged(content, resultListener));
    }

    private void onLayoutChanged(FrameLayout content, KeyboardHeightListener resultListener) {
        int visibleHeight = getVisibleHeight() + statusBarHeight;
        // Only a change in visible height since the last pass can lead to a report.
        if (visibleHeight != lastHeight) {
            int height = content.getHeight();
            int heightDifference = height - visibleHeight;

            if (heightDifference == 0 && lastHeight > visibleHeight) { // 高度差为 0 时改用上次的可见高度计算
                heightDifference = lastHeight - visibleHeight;
            }

            // Example: a frame of 1800 with a visible height of 1000 leaves a gap of 800, which is
            // above 450. With a screen height of 1920, maxHeight is 1920 - 400 = 1520, so a
            // content view 1800 tall reports 800 and one 1200 tall reports 0.
            if (heightDifference > height / 4) {
                if (resultListener != null) {
                    int maxHeight = ViewUtils.getScreenHeightDefault() - heightDifference / 2;
                    if (contentView.getHeight() < maxHeight) {  //如果布局之前就没有占满全屏的话，就不进行高度处理
                        resultListener.onHeightChanged(0);
                    } else {
                        resultListener.onHeightChanged(heightDifference);
                    }
                }
            } else {
                // A small nonzero gap is taken to be the status bar, and its height is then added
                // to every later visible height.
                if (visibleHeight != height) {
                    statusBarHeight = DensityUtils.getStatusBarHeight(context);
                }
                if (lastHeight > 0 && resultListener != null) {
                    resultListener.onKeyboardHidden();
                }
            }
            lastHeight = visibleHeight;
        }
    }
}
