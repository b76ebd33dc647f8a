package me.jaldavan.component.imageloader;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.allaren.image.i.ab;

import java.lang.ref.WeakReference;

import me.jaldavan.util.callback.ImageLoadTarget;

/**
 * Sets the loaded drawable on an ImageView without keeping the view alive.
 */
public class ImageViewTarget extends ImageLoadTarget {

    private WeakReference<ImageView> viewRef;

    public ImageViewTarget(ImageView view) {
        super();
        this.viewRef = new WeakReference<>(null);
        this.viewRef = new WeakReference<>(view);
    }

    @Override
    public void a(ab result) {
        super.a(result);
        if (viewRef == null)
            return;
        if (result == null)
            return;

        ImageView view = viewRef.get();
        if (view == null)
            return;

        com.allaren.image.d.d drawable = result.b();
        // Nothing is set when the result has no drawable, or when the drawable's j() returns true.
        if (drawable == null || drawable.j())
            return;
        view.setImageDrawable((Drawable) drawable);
    }
}
