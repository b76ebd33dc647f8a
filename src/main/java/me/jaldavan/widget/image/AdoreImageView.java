/*
 * Displays an image through the image engine and layers retry, progress, pressed, origin-mark,
 * zoom and clip behaviour on top. displayImage stores the uri, clears failed and paused, and
 * creates a fresh InnerListener that becomes currentListener. It then starts a request with a
 * ChainedListener built from that inner listener and the caller's displayListener. The inner
 * listener changes view state only while it is still current, so callbacks from a superseded
 * request are ignored. performClick reads failed and paused to reload instead of clicking. onDraw
 * paints the clip, progress, pressed overlay and origin mark. The zoomer and large-image viewer
 * are created on first use. The zoomer then follows drawable and size changes and sees touches
 * first.
 */
package me.jaldavan.widget.image;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.allaren.image.ImageEngine;
import com.allaren.image.display.ProgressIndicator;
import com.allaren.image.drawable.ImageSourceInfo;
import com.allaren.image.feature.LargeImageViewer;
import com.allaren.image.feature.zoom.ImageZoomer;
import com.allaren.image.request.DisplayOptions;
import com.allaren.image.request.ImageDisplayCallback;
import com.allaren.image.request.ImageError;
import com.allaren.image.request.ImageLoadFailure;
import com.allaren.image.request.ImageOrigin;
import com.allaren.image.request.LoadRequest;

import me.jaldavan.component.imageloader.ImageShape;

/**
 * The app's image view: shows a url, file, asset, content uri or resource through the image
 * engine with its own options, and adds a tap to retry, a pressed overlay, download progress,
 * an origin mark, zoom, sharpening of large images and an animated clip for the viewer.
 */
public class AdoreImageView extends ImageView {

    private static final String SCHEME_DRAWABLE = "drawable://";

    /**
     * One options instance per view. setOptionsByName and callers of getOptions change it, and
     * each displayImage and the large-image viewer read it.
     */
    private final DisplayOptions options = new DisplayOptions();
    private ImageDisplayCallback displayListener;
    private String uri;
    private LoadRequest request;
    /**
     * The listener of the latest request. Older listeners compare against it and return early.
     */
    private InnerListener currentListener;
    private ImageOrigin imageOrigin;
    /**
     * Set by InnerListener on failure and on a PAUSE_DOWNLOAD error, and reset by every
     * displayImage. They decide whether a tap retries.
     */
    private boolean failed;
    private boolean paused;

    private boolean showImageFrom;
    private boolean showPressedStatus;
    private boolean clickRetryOnError;
    private boolean clickRetryOnPauseDownload;
    private ProgressIndicator progressIndicator;
    private Paint markPaint;
    private Path markPath;

    private ImageZoomer imageZoomer;
    private boolean supportLargeImage;
    private LargeImageViewer largeImageViewer;
    private RectF displayRect;

    public AdoreImageView(Context context) {
        super(context);
    }

    public AdoreImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdoreImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DisplayOptions getOptions() {
        return options;
    }

    /**
     * Takes over the options registered for the shape.
     */
    public void setOptionsByName(ImageShape shape) {
        options.copyFrom(ImageEngine.getOptions(shape));
    }

    public void setDisplayListener(ImageDisplayCallback displayListener) {
        this.displayListener = displayListener;
    }

    /**
     * Shows the image at the uri (http(s), a file path, file://, asset://, content://); returns
     * the running request, or null when it was shown at once or the uri is empty.
     */
    public LoadRequest displayImage(String uri) {
        this.uri = uri;
        failed = false;
        paused = false;
        // Clears the previous large image before the new load, but only if the viewer already
        // exists.
        if (largeImageViewer != null) {
            largeImageViewer.setImage(null, null);
        }
        // A new listener per call. Replacing currentListener makes every earlier listener stale.
        InnerListener inner = new InnerListener(uri);
        currentListener = inner;
        request = ImageEngine.with(getContext()).display(this, uri, options,
                new ChainedListener(inner, displayListener), progressIndicator != null ? inner : null);
        return request;
    }

    public LoadRequest displayResource(@DrawableRes int resId) {
        return displayImage(SCHEME_DRAWABLE + resId);
    }

    /**
     * Shows the current uri again, for example after a failure.
     */
    public void refresh() {
        // Does nothing if no uri has been displayed yet.
        if (uri != null) {
            displayImage(uri);
        }
    }

    public void setShowImageFrom(boolean showImageFrom) {
        this.showImageFrom = showImageFrom;
        invalidate();
    }

    public void setShowPressedStatus(boolean showPressedStatus) {
        this.showPressedStatus = showPressedStatus;
        invalidate();
    }

    public void setShowDownloadProgressEnabled(boolean enabled) {
        // true installs a new indicator on each call and false removes it. Both drawing and
        // progress updates check for null.
        setShowDownloadProgressEnabled(enabled ? new ProgressIndicator(this) : null);
    }

    public void setShowDownloadProgressEnabled(ProgressIndicator indicator) {
        this.progressIndicator = indicator;
        invalidate();
    }

    /**
     * A tap after a failed load loads again instead of clicking.
     */
    public void setClickRetryOnError(boolean clickRetryOnError) {
        this.clickRetryOnError = clickRetryOnError;
    }

    /**
     * A tap on a paused download resumes it instead of clicking.
     */
    public void setClickRetryOnPauseDownload(boolean clickRetryOnPauseDownload) {
        this.clickRetryOnPauseDownload = clickRetryOnPauseDownload;
    }

    public void setSupportZoom(boolean supportZoom) {
        // Disabling zoom when no zoomer exists does nothing, instead of creating one only to
        // switch it off.
        if (supportZoom || imageZoomer != null) {
            getImageZoomer().setZoomEnabled(supportZoom);
        }
    }

    public ImageZoomer getImageZoomer() {
        if (imageZoomer == null) {
            imageZoomer = new ImageZoomer(this);
            // Scale changes reach the large-image viewer only when large-image support is on and
            // the viewer exists.
            imageZoomer.setScaleChangeListener(() -> {
                if (supportLargeImage && largeImageViewer != null) {
                    largeImageViewer.onZoomChanged();
                }
            });
        }
        return imageZoomer;
    }

    public void setSupportLargeImage(boolean supportLargeImage) {
        this.supportLargeImage = supportLargeImage;
    }

    public boolean isSupportLargeImage() {
        return supportLargeImage;
    }

    public LargeImageViewer getLargeImageViewer() {
        if (largeImageViewer == null) {
            // Goes through getImageZoomer, so the zoomer is created as well if needed.
            largeImageViewer = new LargeImageViewer(this, getImageZoomer());
        }
        return largeImageViewer;
    }

    /**
     * Clips the drawing to the rect (view coordinates), moving there over the duration.
     */
    public void animateDisplayRect(RectF rect, long duration) {
        // The first call starts from the full view bounds. Later calls start from the current
        // rect, which may be mid-animation.
        if (displayRect == null) {
            displayRect = new RectF(0, 0, getWidth(), getHeight());
        }
        // A zero or negative duration jumps straight to the rect.
        if (duration <= 0) {
            displayRect.set(rect);
            invalidate();
            return;
        }
        // Copies fix both ends, so later changes to the caller's rect have no effect on the
        // animation.
        final RectF from = new RectF(displayRect);
        final RectF to = new RectF(rect);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(animation -> {
            float f = (Float) animation.getAnimatedValue();
            // Moves each edge linearly; for example, left from 0 to 100 at f = 0.25 gives 25.
            displayRect.set(from.left + (to.left - from.left) * f, from.top + (to.top - from.top) * f,
                    from.right + (to.right - from.right) * f, from.bottom + (to.bottom - from.bottom) * f);
            invalidate();
        });
        animator.start();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The zoomer recomputes its state whenever the drawable or the view size changes.
        if (imageZoomer != null) {
            imageZoomer.update();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (imageZoomer != null) {
            imageZoomer.update();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The zoomer gets the event first only when zoom is enabled. Events it consumes never
        // reach ImageView's click handling.
        if (imageZoomer != null && imageZoomer.isZoomEnabled() && imageZoomer.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // A failed or paused load turns the tap into a reload of the same uri.
        if ((failed && clickRetryOnError) || (paused && clickRetryOnPauseDownload)) {
            refresh();
            return true;
        }
        return super.performClick();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws on pressed-state changes so the overlay appears and disappears.
        if (showPressedStatus) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip covers only the image. Progress, the overlay and the mark are drawn after the
        // restore and are not clipped.
        if (displayRect != null) {
            int save = canvas.save();
            canvas.clipRect(displayRect);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        } else {
            super.onDraw(canvas);
        }
        if (progressIndicator != null) {
            progressIndicator.draw(canvas);
        }
        if (showPressedStatus && isPressed()) {
            // Translucent black over the whole view while it is pressed.
            canvas.drawColor(0x33000000);
        }
        if (showImageFrom && imageOrigin != null) {
            // Allocated once, on the first mark drawn.
            if (markPaint == null) {
                markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                markPath = new Path();
            }
            // A right triangle in the top-left corner with 10 dp legs (30 px at density 3),
            // coloured by the image's origin.
            float size = getResources().getDisplayMetrics().density * 10;
            markPath.reset();
            markPath.moveTo(0, 0);
            markPath.lineTo(size, 0);
            markPath.lineTo(0, size);
            markPath.close();
            markPaint.setColor(imageOrigin.getColor());
            canvas.drawPath(markPath, markPaint);
        }
    }

    /**
     * Keeps the view's state in step with its own request.
     */
    private class InnerListener implements ImageDisplayCallback, LoadRequest.ProgressListener {

        private final String loadingUri;

        InnerListener(String loadingUri) {
            this.loadingUri = loadingUri;
        }

        private boolean isCurrent() {
            return currentListener == this;
        }

        @Override
        public void onStarted() {
            // A new load clears the previous origin mark and starts progress at 0.
            imageOrigin = null;
            if (progressIndicator != null) {
                progressIndicator.setProgress(0f);
            }
        }

        @Override
        public void onCompleted(Drawable drawable, ImageOrigin origin, ImageSourceInfo sourceInfo) {
            if (!isCurrent()) {
                return;
            }
            // The request is finished, so it is dropped.
            request = null;
            imageOrigin = origin;
            if (progressIndicator != null) {
                // The end of a load sets progress to -1, where a start sets 0 and progress updates
                // set a 0–1 fraction.
                progressIndicator.setProgress(-1f);
            }
            if (supportLargeImage) {
                // After the normal display, the large-image viewer gets the same uri and options.
                getLargeImageViewer().setImage(loadingUri, options);
            }
            invalidate();
        }

        @Override
        public void onError(ImageError cause) {
            if (!isCurrent()) {
                return;
            }
            request = null;
            // Only PAUSE_DOWNLOAD marks the load paused. Any other error clears paused and does
            // not set failed.
            paused = cause == ImageError.PAUSE_DOWNLOAD;
            if (progressIndicator != null) {
                progressIndicator.setProgress(-1f);
            }
            if (paused && clickRetryOnPauseDownload) {
                // Makes the view clickable so a tap reaches performClick even if no click listener
                // was set.
                setClickable(true);
            }
        }

        @Override
        public void onFailed(ImageLoadFailure failure) {
            if (!isCurrent()) {
                return;
            }
            request = null;
            failed = true;
            if (progressIndicator != null) {
                progressIndicator.setProgress(-1f);
            }
            if (clickRetryOnError) {
                setClickable(true);
            }
        }

        @Override
        public void onProgress(long done, long total) {
            // A total of zero or less is skipped, which avoids dividing by zero. For example, 512
            // of 2048 gives 0.25.
            if (progressIndicator != null && isCurrent() && total > 0) {
                progressIndicator.setProgress((float) done / total);
            }
        }
    }
}
