/*
 * Resizes an activity's root content view to the window's visible height when a global layout
 * shows that the visible area shrank by more than a quarter, and restores the full height
 * otherwise. attach creates an instance and keeps no reference to it; only the layout listener
 * that the instance registers on the first child of the content frame holds it. Each layout pass
 * calls adjustHeight, which compares the height of the visible display frame with the frame's own
 * height and sets the child's layout height.
 */
package me.jaldavan.util.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import me.jaldavan.util.DensityUtils;

public class ActivityRegistry {

    private final FrameLayout.LayoutParams contentParams;
    private final View contentChild;
    private final FrameLayout contentLayout;
    /**
     * Added to the measured visible height. It starts at 0 and is set from DensityUtils after the
     * first layout where the visible and frame heights differ by only a small gap.
     */
    int statusBarHeight = 0;
    final Context context;
    private int lastVisibleHeight;

    private void adjustHeight() {
        int visibleHeight = getVisibleHeight() + statusBarHeight;
        // Skips all work when the height has not changed, because the requestLayout below leads to
        // another layout pass that calls back here.
        if (visibleHeight != this.lastVisibleHeight) {
            int height = this.contentLayout.getHeight();
            // Example: a frame of 1800 with a visible height of 1000 leaves a gap of 800, which is
            // above 450, so the child shrinks to 1000. A visible height of 1750 leaves a gap of
            // 50, so the full 1800 is restored.
            if (height - visibleHeight > height / 4) {
                this.contentParams.height = visibleHeight;
            } else {
                if (visibleHeight != height) {
                    this.statusBarHeight = DensityUtils.getStatusBarHeight(this.context);
                }
                this.contentParams.height = height;
            }
            this.contentChild.requestLayout();
            this.lastVisibleHeight = visibleHeight;
        }

    }

    public static void attach(Activity activity) {
        new ActivityRegistry(activity);
    }

    private int getVisibleHeight() {
        Rect r = new Rect();
        this.contentChild.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }

    private ActivityRegistry(Activity activity) {
        this.context = activity;
        this.contentLayout = (FrameLayout) activity.findViewById(android.R.id.content);
        this.contentChild = this.contentLayout.getChildAt(0);
        this.contentChild.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                adjustHeight();
            }
        });
        this.contentParams = (FrameLayout.LayoutParams) this.contentChild.getLayoutParams();
    }
}
