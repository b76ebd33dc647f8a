/*
 * Plays a GIF Movie as a Drawable by scheduling itself as a Runnable: start() schedules run(),
 * which works out the movie time from elapsed uptime, then invalidates and schedules itself again
 * every 16 ms until stop() or the loop count ends it. draw() sets the movie to that time and
 * scales it into the bounds. Both view visibility and page visibility start and stop playback.
 * Reported image sizes come from the source info when it is present, and otherwise from the movie.
 */
package com.allaren.image.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * An animated GIF played with android.graphics.Movie. A loop count of 0 repeats for ever; after
 * the last loop the animation stops on its last frame and the listener is told.
 */
public class GifDrawable extends Drawable implements Animatable, SizedDrawable, AnimatableImageDrawable, Runnable {

    /**
     * Called when playback ends after the set number of loops, with that loop count.
     */
    public interface AnimationListener {
        void onAnimationEnd(int loopNumber);
    }

    /**
     * Delay between frames in milliseconds, about 60 frames a second.
     */
    private static final long FRAME_DELAY = 16;

    private final Movie movie;
    private final ImageSourceInfo sourceInfo;
    private final int duration;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Number of loops to play; 0 or less repeats with no end.
     */
    private int loopCount;
    private AnimationListener animationListener;
    private boolean running;
    private long startTime;
    /**
     * Position within one loop in milliseconds, kept across stop and start so playback resumes
     * where it left off.
     */
    private int time;
    private Bitmap firstFrame;

    public GifDrawable(Movie movie, ImageSourceInfo sourceInfo) {
        this.movie = movie;
        this.sourceInfo = sourceInfo;
        // A single-frame GIF reports 0 and is shown still.
        this.duration = movie.duration();
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void setAnimationListener(AnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    public ImageSourceInfo getSourceInfo() {
        return sourceInfo;
    }

    /**
     * The first frame drawn into a bitmap, made once.
     */
    public synchronized Bitmap getFirstFrame() {
        // Built on the first call only; it stays null while the movie has no size.
        if (firstFrame == null && movie.width() > 0 && movie.height() > 0) {
            firstFrame = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
            movie.setTime(0);
            movie.draw(new Canvas(firstFrame), 0, 0);
        }
        return firstFrame;
    }

    @Override
    public int getImageWidth() {
        // Gives the original source size when known, while the intrinsic size below is always the
        // movie's own.
        return sourceInfo != null ? sourceInfo.getWidth() : movie.width();
    }

    @Override
    public int getImageHeight() {
        return sourceInfo != null ? sourceInfo.getHeight() : movie.height();
    }

    @Override
    public int getIntrinsicWidth() {
        return movie.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie.height();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (movie.width() <= 0 || movie.height() <= 0 || bounds.isEmpty()) {
            return;
        }
        movie.setTime(time);
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Stretches the movie to fill the bounds on each axis independently.
        canvas.scale((float) bounds.width() / movie.width(), (float) bounds.height() / movie.height());
        movie.draw(canvas, 0, 0, paint);
        canvas.restoreToCount(save);
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - startTime;
        // Example: duration 1000 and elapsed 2500 give loop 2 and, below, time 500; with loopCount
        // 2, playback stops here instead.
        int loop = duration > 0 ? (int) (elapsed / duration) : 0;
        if (loopCount > 0 && loop >= loopCount) {
            // Setting the time to the full duration leaves the last frame on screen.
            time = duration;
            running = false;
            invalidateSelf();
            if (animationListener != null) {
                animationListener.onAnimationEnd(loopCount);
            }
            return;
        }
        time = duration > 0 ? (int) (elapsed % duration) : 0;
        invalidateSelf();
        scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
    }

    @Override
    public void start() {
        // A still image with duration 0 never starts.
        if (running || duration <= 0) {
            return;
        }
        running = true;
        // Moving the start back by the saved time resumes from the frame shown when playback
        // stopped.
        startTime = SystemClock.uptimeMillis() - time;
        scheduleSelf(this, SystemClock.uptimeMillis());
    }

    @Override
    public void stop() {
        running = false;
        // Removes the pending frame callback so run() is not called again.
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (visible) {
            start();
        } else {
            stop();
        }
        return changed;
    }

    @Override
    public void followPageVisible(boolean visible, boolean fromDisplayCompleted) {
        if (visible) {
            start();
        } else {
            stop();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
