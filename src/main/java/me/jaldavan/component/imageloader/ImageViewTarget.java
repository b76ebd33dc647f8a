/*
 * Sets the finished drawable on an ImageView held only through a weak reference, so a pending load
 * does not keep the view alive. When the view has been collected, or the result or its drawable is
 * null, only the base class's completion handling runs.
 */
package me.jaldavan.component.imageloader;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.allaren.image.request.LoadResult;

import java.lang.ref.WeakReference;

import me.jaldavan.util.helper.ImageLoadTarget;

public class ImageViewTarget extends ImageLoadTarget {

    private WeakReference<ImageView> viewRef;

    public ImageViewTarget(ImageView view) {
        super();
        this.viewRef = new WeakReference<>(null);
        this.viewRef = new WeakReference<>(view);
    }

    @Override
    public void onCompleted(LoadResult result) {
        super.onCompleted(result);
        if (viewRef == null)
            return;
        if (result == null)
            return;

        ImageView view = viewRef.get();
        if (view == null)
            return;

        Drawable drawable = result.getDrawable();
        // Nothing is set when the result has no drawable.
        if (drawable == null)
            return;
        view.setImageDrawable(drawable);
    }
}
