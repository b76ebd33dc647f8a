/*
 * Averages the colours of a loaded image, optionally pushes the result to a vivid or muted shade,
 * and paints it onto one view as text colour, tint or background. It is set up by chaining create
 * and the setters before the load, and the engine then calls onCompleted. onCompleted checks the
 * bitmap and URL, picks the colour with pickColor and hands it to apply. apply reads the view's
 * current colour through currentColor and writes the new one through setColor, either at once or
 * over an animation.
 */
package me.jaldavan.component.imageloader.palette;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allaren.image.request.ImageError;
import com.allaren.image.request.ImageLoadFailure;
import com.allaren.image.request.LoadListener;
import com.allaren.image.request.LoadResult;

/**
 * Takes a colour from a loaded image and paints a view with it, for example a viewer's
 * background in the picture's tone. Colour modes: 0 the average, 1-3 vivid (light, normal,
 * dark), 4-6 muted (light, normal, dark). Target kinds: 1 text colour, 2 image tint, 3
 * background colour.
 */
public class PaletteLoadListener implements LoadListener {

    /**
     * These are the kinds passed to setTarget; any other value, or a kind whose view type does not
     * match, falls back to painting the background.
     */
    public static final int TARGET_TEXT = 1;
    public static final int TARGET_TINT = 2;
    public static final int TARGET_BACKGROUND = 3;

    private final String url;
    /**
     * This is 0 by default, which keeps the plain average; values outside 1 to 6 behave the same
     * way.
     */
    private int colorMode;
    private boolean animate;
    private int duration;
    private View target;
    private int targetKind = TARGET_BACKGROUND;

    private PaletteLoadListener(String url) {
        this.url = url;
    }

    public static PaletteLoadListener create(String url) {
        return new PaletteLoadListener(url);
    }

    public PaletteLoadListener setColorMode(int colorMode) {
        this.colorMode = colorMode;
        return this;
    }

    public PaletteLoadListener setAnimation(boolean animate, int duration) {
        this.animate = animate;
        this.duration = duration;
        return this;
    }

    public PaletteLoadListener setTarget(View target, int targetKind) {
        this.target = target;
        this.targetKind = targetKind;
        return this;
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onCompleted(LoadResult result) {
        Bitmap bitmap = result.getBitmap();
        if (bitmap == null || bitmap.isRecycled() || target == null) {
            return;
        }
        // a listener reused for another url keeps out of its view
        if (result.getImageInfo() != null && !url.equals(result.getImageInfo().getUri())) {
            return;
        }
        apply(pickColor(bitmap, colorMode));
    }

    @Override
    public void onError(ImageError cause) {
    }

    @Override
    public void onFailed(ImageLoadFailure failure) {
    }

    /**
     * The average colour of a small copy, moved towards vivid or muted and light or dark.
     */
    static int pickColor(Bitmap bitmap, int mode) {
        // Scaling to 24 by 24 first keeps the loop at 576 pixels whatever the source size, and the
        // filter flag blends neighbouring pixels into each sample.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, 24, 24, true);
        long r = 0, g = 0, b = 0;
        int[] pixels = new int[24 * 24];
        small.getPixels(pixels, 0, 24, 0, 0, 24, 24);
        for (int p : pixels) {
            r += Color.red(p);
            g += Color.green(p);
            b += Color.blue(p);
        }
        int n = pixels.length;
        float[] hsv = new float[3];
        Color.RGBToHSV((int) (r / n), (int) (g / n), (int) (b / n), hsv);
        // Example: mode 5 is muted (above 3) with shade (5-1)%3 = 1, so saturation is capped at
        // 0.3 and value fixed at 0.6; mode 1 instead lifts saturation to at least 0.6 with value
        // 0.85.
        if (mode >= 1 && mode <= 6) {
            boolean vivid = mode <= 3;
            int shade = (mode - 1) % 3;
            hsv[1] = vivid ? Math.max(hsv[1], 0.6f) : Math.min(hsv[1], 0.3f);
            hsv[2] = shade == 0 ? 0.85f : shade == 1 ? 0.6f : 0.3f;
        }
        // Hue always comes from the average, and the returned colour is fully opaque.
        return Color.HSVToColor(hsv);
    }

    private void apply(int color) {
        // The current colour is read before anything changes so that an animation starts from what
        // the view shows now.
        int from = currentColor();
        // Animating needs both the flag and a positive duration; otherwise the colour is set in
        // one step.
        if (!animate || duration <= 0) {
            setColor(color);
            return;
        }
        // ArgbEvaluator blends each channel between the two colours, and every frame goes through
        // setColor, so the same target rules apply throughout.
        ValueAnimator animator = ValueAnimator.ofObject(new android.animation.ArgbEvaluator(), from, color);
        animator.setDuration(duration);
        animator.addUpdateListener(animation -> setColor((Integer) animation.getAnimatedValue()));
        animator.start();
    }

    private int currentColor() {
        if (targetKind == TARGET_TEXT && target instanceof TextView) {
            return ((TextView) target).getCurrentTextColor();
        }
        // Tint targets also start from the background colour, and a background that is not a plain
        // colour counts as transparent.
        Drawable background = target.getBackground();
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : Color.TRANSPARENT;
    }

    private void setColor(int color) {
        if (targetKind == TARGET_TEXT && target instanceof TextView) {
            ((TextView) target).setTextColor(color);
        } else if (targetKind == TARGET_TINT && target instanceof ImageView) {
            ((ImageView) target).setColorFilter(color);
        } else {
            target.setBackgroundColor(color);
        }
    }
}
