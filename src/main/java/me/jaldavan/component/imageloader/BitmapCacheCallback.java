/*
 * Listens for an image load and, once it completes with a usable bitmap, wraps the bitmap in a
 * drawable and stores it in the engine's memory cache under the key the display options derive
 * from the url. The start, error and failure callbacks are empty, so a successful completion is
 * the only thing that has any effect.
 */
package me.jaldavan.component.imageloader;

import android.content.Context;
import android.graphics.Bitmap;

import com.allaren.image.ImageEngine;
import com.allaren.image.drawable.ImageBitmapDrawable;
import com.allaren.image.request.DisplayOptions;
import com.allaren.image.request.ImageError;
import com.allaren.image.request.ImageLoadFailure;
import com.allaren.image.request.LoadListener;
import com.allaren.image.request.LoadResult;

public class BitmapCacheCallback implements LoadListener {

    private final String url;
    private Context context;
    private DisplayOptions options;

    public BitmapCacheCallback(Context context, String url, DisplayOptions options) {
        this.url = url;
        this.context = context;
        this.options = options;
    }

    @Override
    public void onError(ImageError cause) {

    }

    @Override
    public void onFailed(ImageLoadFailure cause) {

    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onCompleted(LoadResult loadResult) {

        Bitmap bitmap = loadResult.getBitmap();

        // A missing or recycled bitmap is never cached, because a recycled bitmap can no longer be
        // drawn.
        if (bitmap == null || bitmap.isRecycled())
            return;

        String displayKey = options.makeCacheKey(url);

        ImageBitmapDrawable drawable = new ImageBitmapDrawable(context.getResources(), bitmap, loadResult.getImageInfo());

        // When the options decode GIFs, the cache insert is skipped.
        if (options.isDecodeGif()) {
            return;
        }
        ImageEngine.with(context).getConfiguration().getMemoryCache().put(displayKey, drawable);
    }

}
