/*
 * Supplies a SwipeRefreshLayout header made of an icon and a status text. While the user pulls,
 * state changes update the text and keep the icon upright. Entering state 3 swaps in a small
 * loading drawable and spins it endlessly with a ValueAnimator. reset stops that spin and restores
 * the logo icon and the first prompt. Trigger and refresh offsets are both 60dp, so the header is
 * held open at the same distance that triggers it.
 */
package me.jaldavan.widget.refresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import me.jaldavan.R;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.Logger;
import me.jaldavan.widget.font.TextView;

@SuppressWarnings("ALL")
public class LoadingRefreshHeader implements RefreshHeader {


    private ValueAnimator rotateAnimator;
    private ViewGroup root;

    private int state = 0;
    private TextView statusText;
    private ImageView iconView;
    private int offset;

    public LoadingRefreshHeader(Context context) {
        // One 60dp value serves as both the trigger offset and the refresh offset.
        this.offset = DensityUtils.dp2px(context, 60);
    }


    /**
     * This update callback copies each animated angle onto the icon.
     */
    private void onRotate(ValueAnimator valueAnimator) {
        float rotate = (Float) valueAnimator.getAnimatedValue();
        this.iconView.setRotation(rotate);
    }

    private void startRotate() {

        this.iconView.setImageResource(R.drawable.ic_loading_gray_small);

        // A previous animator is stopped before a new one replaces it, so that two animators never
        // write the rotation at the same time.
        if (this.rotateAnimator != null) {
            this.rotateAnimator.end();
            this.rotateAnimator.cancel();
        }

        // The turn starts from the icon's current angle, so the spin has no jump; for example, at
        // 90° it animates from 90 to 450 and then restarts.
        this.rotateAnimator = ValueAnimator.ofFloat(this.iconView.getRotation(), this.iconView.getRotation() + 360);
        this.rotateAnimator.setInterpolator(new LinearInterpolator());
        this.rotateAnimator.setDuration(800);
        this.rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        // A repeat count of -1 is ValueAnimator.INFINITE, so the spin runs until reset cancels it.
        this.rotateAnimator.setRepeatCount(-1);
        this.rotateAnimator.addUpdateListener(valueAnimator -> onRotate(valueAnimator));

        this.rotateAnimator.start();
    }

    @Override
    public View createView(ViewGroup parent, Context context) {
        if (this.root == null) {
            this.root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_refresh_wrap, parent, false);
            this.iconView = root.findViewById(R.id.ic_refresh);
            this.statusText = root.findViewById(R.id.tv_refresh);
        }
        return this.root;
    }

    @Override
    public void reset() {

        // The animator is dropped only while it is active, so the next startRotate builds a fresh
        // one.
        if (this.rotateAnimator != null && (this.rotateAnimator.isRunning() || rotateAnimator.isStarted())) {
            this.rotateAnimator.cancel();
            this.rotateAnimator.end();
            this.rotateAnimator = null;
        }

        // reset expects createView to have run already, since it is what assigns iconView and
        // statusText.
        this.iconView.setImageResource(R.drawable.ic_loading_logo);
        this.statusText.setText("下拉刷新");
    }

    @Override
    public int getRefreshOffset() {
        return offset;
    }

    @Override
    public int getType() {
        return RefreshHeaderFactory.WARP;
    }

    @Override
    public void onScroll(float offset, int offsetTo, boolean draged) {

    }

    @Override
    public void onStateChanged(int refreshState) {

        Logger.log("onState state:%d", refreshState);

        if (iconView == null || statusText == null) {
            return;
        }

        // States 0 to 2 put the icon back upright. State 3 leaves the angle as it is and starts
        // spinning from there.
        switch (refreshState) {
            case 0:
                this.iconView.setRotation(0);
                break;
            case 1:
                this.iconView.setRotation(0);
                this.statusText.setText("下拉刷新");
                break;
            case 2:
                this.iconView.setRotation(0);
                this.statusText.setText("松开刷新");
                break;
            case 3:
                this.statusText.setText("正在刷新");
                this.startRotate();
                break;
        }
        this.state = refreshState;
    }


    @Override
    public int getTriggerOffset() {
        return offset;
    }

}
