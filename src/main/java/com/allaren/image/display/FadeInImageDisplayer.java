package com.allaren.image.display;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.allaren.image.drawable.GifDrawable;
import com.allaren.image.util.DrawableUtils;

/**
 * Cross-fades from the current image to the new one. Unless alwaysUse is set, an image from the
 * memory cache (shown during binding, with nothing else on screen) appears at once; a GIF always
 * does, so it keeps animating.
 */
public class FadeInImageDisplayer implements ImageDisplayer {

    private final int duration;
    private final boolean alwaysUse;

    public FadeInImageDisplayer(int duration, boolean alwaysUse) {
        this.duration = duration;
        this.alwaysUse = alwaysUse;
    }

    public boolean isAlwaysUse() {
        return alwaysUse;
    }

    @Override
    public void display(ImageView view, Drawable drawable) {
        if (drawable instanceof GifDrawable) {
            view.setImageDrawable(drawable);
            return;
        }
        Drawable old = DrawableUtils.getLastDrawable(view.getDrawable());
        if (old == null) {
            old = new ColorDrawable(0);
        }
        TransitionDrawable transition = new TransitionDrawable(new Drawable[]{old, drawable});
        transition.setCrossFadeEnabled(true);
        view.setImageDrawable(transition);
        transition.startTransition(duration);
    }
}
