/*
 * Shows a busy spinner: an image that rotates without end inside a fixed-size box, centred in a
 * transparent dialog. onCreate builds the view tree in code, show creates and starts a new
 * rotation animator each time, and dismiss ends it.
 */
package me.jaldavan.view;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import me.jaldavan.util.Utils;

public class CircleProgressDialog extends Dialog {

    private ValueAnimator animator;
    private Context context;
    private ImageView progress;

    public CircleProgressDialog(Context context) {
        super(context, 2131362160);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);

        // root fills the dialog and centres container, which holds the 32dp image inside a 52dp
        // box.
        LinearLayout root = new LinearLayout(context);
        root.setGravity(Gravity.CENTER);

        LinearLayout container = new LinearLayout(context);
        container.setGravity(Gravity.CENTER);
        container.setBackgroundResource(2130837578);

        progress = new ImageView(context);
        progress.setImageResource(2130837728);
        container.addView(progress, new LinearLayout.LayoutParams(Utils.d2p(32), Utils.d2p(32)));
        root.addView(container, new ViewGroup.LayoutParams(Utils.d2p(52), Utils.d2p(52)));
        setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void initAnimator() {
        // One turn of 0 to 360 degrees every 800 ms at constant speed; a repeat count of -1 is
        // ValueAnimator.INFINITE, so it loops until ended.
        animator = ValueAnimator.ofFloat(0, 360);
        animator.setDuration(800);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(-1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (float) animation.getAnimatedValue();
                progress.setRotation(v);
            }
        });
    }

    @Override
    public void show() {
        // An animator from an earlier show is ended before being replaced, so it stops rotating
        // the view.
        if (animator != null) {
            animator.end();
        }
        initAnimator();
        animator.start();
        super.show();
    }

    @Override
    public void dismiss() {
        // The animator is ended only while it is running; the dialog is then dismissed as usual.
        if (animator != null && animator.isRunning()) {
            animator.end();
        }
        super.dismiss();
    }

}
