/*
 * Runs the display path for image views on top of LoadRequest. display() first cancels the view's
 * earlier request, then handles an empty uri, then a memory-cache hit, and only then starts a
 * LoadRequest whose DisplayListener caches, shapes and shows the result. The view-to-request map
 * is what lets a later call for the same view cancel the earlier one, and DisplayListener removes
 * the entry once its request is finished. One instance per process comes from getInstance; the
 * named option sets are a separate static map, locked on itself.
 */
package com.allaren.image;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.allaren.image.display.DefaultImageDisplayer;
import com.allaren.image.display.FadeInImageDisplayer;
import com.allaren.image.display.ImageDisplayer;
import com.allaren.image.drawable.ImageBitmapDrawable;
import com.allaren.image.drawable.LoadingDrawable;
import com.allaren.image.request.DisplayOptions;
import com.allaren.image.request.ImageDisplayCallback;
import com.allaren.image.request.ImageError;
import com.allaren.image.request.ImageLoadFailure;
import com.allaren.image.request.ImageOrigin;
import com.allaren.image.request.LoadListener;
import com.allaren.image.request.LoadRequest;
import com.allaren.image.request.LoadResult;
import com.allaren.image.state.StateImage;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Entry point of the image library, one per process: loads and downloads images, and displays
 * them in views with placeholders, memory cache, shaper and transition. Named option sets are
 * registered once and picked by name.
 */
public class ImageEngine {

    /**
     * Volatile, so a thread that sees a non-null instance in the unlocked check also sees it fully
     * constructed.
     */
    private static volatile ImageEngine instance;
    private static final Map<Enum<?>, DisplayOptions> namedOptions = new HashMap<>();
    private static final ImageDisplayer defaultDisplayer = new DefaultImageDisplayer();

    private final Configuration configuration;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<ImageView, LoadRequest> displayRequests = new WeakHashMap<>();

    private ImageEngine(Context context) {
        // Holding the application context keeps the process-wide instance from holding an
        // Activity; the given context is used when getApplicationContext returns null.
        configuration = new Configuration(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public static ImageEngine getInstance(Context context) {
        // Double-checked locking: only the first call creates the instance, so the context passed
        // to any later call is ignored.
        if (instance == null) {
            synchronized (ImageEngine.class) {
                if (instance == null) {
                    instance = new ImageEngine(context);
                }
            }
        }
        return instance;
    }

    public static ImageEngine with(Context context) {
        return getInstance(context);
    }

    public static void registerOptions(Enum<?> name, DisplayOptions options) {
        synchronized (namedOptions) {
            namedOptions.put(name, options);
        }
    }

    /**
     * The options registered under the name, or null.
     */
    public static DisplayOptions getOptions(Enum<?> name) {
        synchronized (namedOptions) {
            return namedOptions.get(name);
        }
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Decodes the image; commit() the returned request to start it.
     */
    public LoadRequest load(String uri, LoadListener listener) {
        return new LoadRequest(this, uri, listener, false);
    }

    /**
     * Fetches the image into the disk cache without decoding it; commit() to start.
     */
    public LoadRequest download(String uri, LoadListener listener) {
        return new LoadRequest(this, uri, listener, true);
    }

    /**
     * Shows the image in the view, replacing (and cancelling) what the view was loading before.
     * Returns the running request, or null when the image was shown at once or not at all.
     */
    public LoadRequest display(ImageView view, String uri, DisplayOptions options, ImageDisplayCallback callback,
                               LoadRequest.ProgressListener progressListener) {
        // The old request leaves the map before it is cancelled, so a detach run by its listener
        // during the cancel finds nothing to remove.
        LoadRequest previous = displayRequests.remove(view);
        if (previous != null) {
            previous.cancel(ImageError.BE_REPLACED);
        }
        if (callback != null) {
            callback.onStarted();
        }
        // With no uri the view shows the empty image, else the error image, else nothing, and the
        // callback gets URI_INVALID right after onStarted. options must not be null, since it is
        // read before any check.
        if (TextUtils.isEmpty(uri)) {
            StateImage empty = options.getEmptyImage() != null ? options.getEmptyImage() : options.getErrorImage();
            view.setImageDrawable(empty != null ? empty.getDrawable(view.getContext(), view) : null);
            if (callback != null) {
                callback.onFailed(ImageLoadFailure.URI_INVALID);
            }
            return null;
        }

        // The same key is handed to DisplayListener, so what it stores on completion is found here
        // by the next display of this uri with these options.
        String key = options.makeCacheKey(uri);
        ImageBitmapDrawable cached = configuration.getMemoryCache().get(key);
        if (cached != null) {
            LogType.CACHE.log("memory hit " + key);
            Drawable drawable = shape(view, cached, options);
            ImageDisplayer displayer = options.getImageDisplayer();
            // On a memory hit only a FadeInImageDisplayer marked always-use runs; any other
            // displayer, or none, is bypassed and the drawable is set directly.
            if (displayer instanceof FadeInImageDisplayer && ((FadeInImageDisplayer) displayer).isAlwaysUse()) {
                displayer.display(view, drawable);
            } else {
                view.setImageDrawable(drawable);
            }
            if (callback != null) {
                callback.onCompleted(drawable, ImageOrigin.MEMORY_CACHE, cached.getSourceInfo());
            }
            return null;
        }

        Drawable placeholder = options.getLoadingImage() != null
                ? options.getLoadingImage().getDrawable(view.getContext(), view) : null;
        // Setting null when there is no loading image still clears what a reused view showed
        // before.
        view.setImageDrawable(placeholder != null ? new LoadingDrawable(placeholder) : null);

        LoadRequest request = new LoadRequest(this, uri, new DisplayListener(view, key, options, callback), false);
        request.setOptions(options).setProgressListener(progressListener);
        // The request is mapped before commit: if commit finishes it before returning, the
        // listener's detach must find it here to remove it, or a finished request would stay
        // mapped to the view.
        displayRequests.put(view, request);
        request.commit();
        // A request that finished during commit is reported as null, like the memory-hit case.
        return request.isFinished() ? null : request;
    }

    private static Drawable shape(ImageView view, ImageBitmapDrawable drawable, DisplayOptions options) {
        if (options.getImageShaper() == null) {
            return drawable;
        }
        // without a shape size the shape fills the view, which then needs no further crop
        int width = options.getShapeWidth() > 0 ? options.getShapeWidth() : view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        int height = options.getShapeHeight() > 0 ? options.getShapeHeight() : view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        // Sizes are clamped at 0 because a view not yet laid out has width 0, and 0 minus padding
        // of 8 + 8 gives -16.
        return drawable.withShaper(view.getResources(), options.getImageShaper(), Math.max(0, width), Math.max(0, height));
    }

    private class DisplayListener implements LoadListener {

        private final ImageView view;
        private final String key;
        private final DisplayOptions options;
        private final ImageDisplayCallback callback;

        DisplayListener(ImageView view, String key, DisplayOptions options, ImageDisplayCallback callback) {
            this.view = view;
            this.key = key;
            this.options = new DisplayOptions().copyFrom(options);
            this.callback = callback;
        }

        /**
         * Removes the view's current request only once it has finished; a newer request for the
         * same view stays while it is still running.
         */
        private void detach() {
            LoadRequest current = displayRequests.get(view);
            if (current != null && current.isFinished()) {
                displayRequests.remove(view);
            }
        }

        @Override
        public void onStarted() {
            // the callback was told in display()
        }

        @Override
        public void onCompleted(LoadResult result) {
            detach();
            Drawable drawable = result.getDrawable();
            if (drawable instanceof ImageBitmapDrawable) {
                // The unshaped drawable is cached and the shaped one shown, so a later memory hit
                // in display() shapes it again for that view's size.
                configuration.getMemoryCache().put(key, (ImageBitmapDrawable) drawable);
                drawable = shape(view, (ImageBitmapDrawable) drawable, options);
            }
            // Unlike the memory-hit path, a missing displayer falls back to the shared
            // DefaultImageDisplayer here.
            ImageDisplayer displayer = options.getImageDisplayer() != null ? options.getImageDisplayer() : defaultDisplayer;
            displayer.display(view, drawable);
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).start();
            }
            if (callback != null) {
                callback.onCompleted(drawable, result.getOrigin(), result.getImageInfo());
            }
        }

        @Override
        public void onError(ImageError cause) {
            detach();
            // Only a paused download changes the view, and only when a pause image is set; other
            // errors leave the loading placeholder showing.
            if (cause == ImageError.PAUSE_DOWNLOAD && options.getPauseDownloadImage() != null) {
                view.setImageDrawable(options.getPauseDownloadImage().getDrawable(view.getContext(), view));
            }
            if (callback != null) {
                callback.onError(cause);
            }
        }

        @Override
        public void onFailed(ImageLoadFailure failure) {
            detach();
            // Without an error image the placeholder stays shown after a failure.
            if (options.getErrorImage() != null) {
                view.setImageDrawable(options.getErrorImage().getDrawable(view.getContext(), view));
            }
            if (callback != null) {
                callback.onFailed(failure);
            }
        }
    }
}
