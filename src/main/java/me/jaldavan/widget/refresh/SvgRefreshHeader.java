/*
 * Draws an AnimatedSvgView whose progress follows the pull distance, then plays it as an animation
 * while refreshing. The first triggerOffset pixels of the pull are a dead zone before progress
 * starts. Progress reaches 1 at triggerOffset plus refreshOffset, which is also the value reported
 * as the trigger offset. The header is held at refreshOffset while refreshing, and reset clears
 * the drawing.
 */
package me.jaldavan.widget.refresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.jaldavan.R;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.widget.svg.AnimatedSvgView;
import me.jaldavan.widget.svg.SvgPathCache;

@SuppressWarnings("ALL")
public class SvgRefreshHeader implements RefreshHeader {

    private AnimatedSvgView svgView;
    private ViewGroup root;
    private int state = 0;
    private final int triggerOffset;

    public int refreshOffset;
    private final int maxOffset;

    public SvgRefreshHeader(Context context) {
        // At density 3 these are 90px of dead zone and 150px of refresh offset, which makes
        // maxOffset 240px.
        this.triggerOffset = DensityUtils.dp2px(context, 30);
        this.refreshOffset = DensityUtils.dp2px(context, 50);
        this.maxOffset = this.refreshOffset + this.triggerOffset;
    }

    private void startSvgAnimation() {
        svgView.start();
    }

    @Override
    public View createView(ViewGroup parent, Context context) {
        if (root == null) {
            root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_refresh_adore, parent, false);
            svgView = root.findViewById(R.id.svg_view);
            // The paths come from the shared SvgPathCache, and the two numbers are passed through
            // to the view unchanged.
            svgView.setPaths(SvgPathCache.svgPaths, 151, 35);
        }
        return root;
    }

    @Override
    public void reset() {
        // The view exists only after createView, so reset must not come before it.
        svgView.reset();
    }

    @Override
    public int getRefreshOffset() {
        return refreshOffset;
    }

    @Override
    public int getType() {
        return RefreshHeaderFactory.DEFAULT;
    }

    @Override
    public void onScroll(float offset, int targetOffset, boolean active) {

        // At rest in the idle state, the drawing is cleared.
        if (offset == 0 && state == 0) {
            svgView.setProgress(0f);
        }

        // The dead zone is subtracted from both values. SwipeRefreshLayout passes
        // getTriggerOffset(), which is maxOffset, as targetOffset, so offsetTo equals
        // refreshOffset. For example, with 90/150: offset 165 gives 75/150, which is progress 0.5.
        offset -= triggerOffset;

        final int offsetTo = targetOffset - triggerOffset;

        // Progress follows the finger only in states 1 and 2, so refresh and return animations
        // leave the drawing alone.
        if (offset > 0 && (state == 1 || state == 2)) {
            if (offset < offsetTo) {
                svgView.setProgress(offset / offsetTo);
            } else {
                svgView.setProgress(1.0f);
            }
        }

    }

    @Override
    public void onStateChanged(int refreshState) {

        if (svgView == null) {
            return;
        }

        switch (refreshState) {
            case 3:
                startSvgAnimation();
                break;
        }

        state = refreshState;
    }

    @Override
    public int getTriggerOffset() {
        return maxOffset;
    }

}
