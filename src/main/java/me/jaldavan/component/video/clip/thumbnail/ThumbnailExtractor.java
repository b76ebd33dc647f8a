/*
 * Runs on its own thread and asks a frame grabber for frameCount frames spread evenly between
 * startMs and endMs. Each frame comes back through onFrame, where it is scaled to cover the target
 * size, saved as a JPEG in the shared "videoThumbnails" cache folder and posted to the main
 * thread. There deliverThumbnail wraps the path, time and index in a VideoThumbnailInfo for the
 * listener. cancel() can be called from another thread: it stops delivery by nulling the listener,
 * releases the grabber and deletes the folder in the background.
 */
package me.jaldavan.component.video.clip.thumbnail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.annotation.WorkerThread;

import java.io.File;

import me.jaldavan.App;
import me.jaldavan.component.video.clip.model.VideoThumbnailInfo;
import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.helper.ThreadUtils;

public class ThumbnailExtractor extends Thread implements me.jaldavan.component.video.encode.ThumbnailExtractor.FrameCallback {

    private me.jaldavan.component.video.encode.ThumbnailExtractor frameGrabber;
    private String videoPath;
    private File thumbDir;
    private long startMs, endMs;
    private int frameCount;
    /**
     * Volatile because cancel() writes it from the caller's thread while the extraction loop reads
     * it on this thread.
     */
    private volatile boolean cancelled;
    private ThumbnailListener listener;
    /**
     * Target thumbnail size in pixels; scaleBitmap makes the output at least this large in both
     * directions.
     */
    private int width;
    private int height;

    public ThumbnailExtractor(int thumbnailWidth,int thumbnailHeight, ThumbnailListener listener, String videoPath, long startMs, long endMs, int frameCount) {
        this.videoPath = videoPath;
        this.thumbDir = CacheUtil.getCacheSubDir(App.appContext,"videoThumbnails");
        this.startMs = startMs;
        this.endMs = endMs;
        this.frameCount = frameCount;
        this.listener = listener;
        this.width = thumbnailWidth;
        this.height = thumbnailHeight;
    }


    /**
     * Returns null for a null or zero-sized source. The source bitmap is recycled after drawing,
     * so callers must not use it afterwards. Example: target 100x55 from a 1280x720 frame gives
     * ratios 0.078 and 0.076; the larger, 0.078, wins and the output is 100x56.
     */
    private Bitmap scaleBitmap(Bitmap src) {
        if (src == null) return null;

        final int srcWidth = src.getWidth();
        final int srcHeight = src.getHeight();

        if (srcWidth == 0 || srcHeight == 0) return null;

        float scale = 1.0f * width / srcWidth;
        // Use the larger ratio so the thumbnail covers both target dimensions
        if (!(scale > 1.0f * height / srcHeight)) {
            scale = 1.0f * height / srcHeight;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        Bitmap out = BitmapUtils.createBitmap((int) (scale * srcWidth), (int) (scale * srcHeight), src.getConfig());
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(src, matrix, null);

        if (!src.isRecycled()) {
            src.recycle();
        }

        return out;
    }

    @WorkerThread
    private String saveThumbnail(Bitmap bmp, long timeMs) {
        if (bmp != null) {
            Bitmap out = scaleBitmap(bmp);
            // Names combine the current wall-clock time with the frame time, so repeated runs on
            // the same video write new files instead of overwriting older ones.
            File file = new File(thumbDir, StringUtils.concat(System.currentTimeMillis(), "_", timeMs, ".jpg").toString());
            // Saved at quality 50, and the scaled copy is recycled immediately because only the
            // file path travels on to the listener.
            BitmapUtils.saveBitmap(out, file, 50.0f);
            BitmapUtils.recycle(out);
            return file.getAbsolutePath();
        }
        return null;
    }

    /**
     * Nothing is posted once cancel() has nulled the listener or when saving produced no path.
     */
    private void postThumbnail(final String path, final long timeMs, final int index) {
        if (listener != null && path != null) {
            ThreadUtils.runOnMainThread(() -> deliverThumbnail(path, timeMs, index));
        }
    }

    @WorkerThread
    private void extractFrames() {
        // Integer division spaces the frames evenly, with the first at startMs and the last at
        // endMs. Example: 0 to 30000 ms with 30 frames gives 30000 / 29 = 1034 ms steps.
        // frameCount must be at least 2, because 1 makes the divisor zero.
        long interval = (endMs - startMs) / (frameCount - 1);
        try {
            // If the grabber cannot be built for this path, the run ends with cancelled set and
            // the listener never hears anything.
            frameGrabber = new me.jaldavan.component.video.encode.ThumbnailExtractor(videoPath);
        } catch (Exception e) {
            e.printStackTrace();
            cancelled = true;
            return;
        }
        frameGrabber.setCallback(this);
        for (int i = 0; i < frameCount; i++) {
            if (cancelled || listener == null) {
                frameGrabber.release();
                return;
            }
            long timeMs = startMs + (i * interval);
            // In the example above the step exceeds 1000 ms, so the last request is for 29200 ms
            // rather than 30000.
            if (i == frameCount - 1) {
                if (interval > 1000) {
                    // Pull the last frame back from the very end when frames are over a second apart
                    frameGrabber.requestFrame(endMs - 800);
                } else {
                    frameGrabber.requestFrame(endMs);
                }
            } else {
                frameGrabber.requestFrame(timeMs);
            }
        }
    }

    /**
     * Runs on the main thread. It checks the listener again because cancel() may have cleared it
     * after the delivery was posted.
     */
    private void deliverThumbnail(final String path, final long timeMs, final int index) {
        VideoThumbnailInfo info = new VideoThumbnailInfo();
        info.path = path;
        info.timeMs = timeMs;
        info.index = index;
        if (listener != null) {
            listener.onThumbnail(info);
        }
    }

    private void deleteThumbnails() {
        // Removes the whole shared thumbnail folder, including files written by other runs, not
        // just this run's images.
        CacheUtil.deleteRecursive(thumbDir,null);
    }

    /**
     * Releases the grabber only if extraction has already created it; the folder is deleted on a
     * background thread so the caller is not blocked by file work.
     */
    public void cancel() {
        cancelled = true;
        listener = null;
        if (frameGrabber != null) {
            frameGrabber.release();
        }
        if (thumbDir != null) {
            ThreadUtils.runInBackground(this::deleteThumbnails);
        }
    }

    @Override
    public void onFrame(Bitmap frame, long timeMs, int index) {
        postThumbnail(saveThumbnail(frame, timeMs), timeMs, index);
    }

    @Override
    public void run() {
        super.run();
        // Clears the flag before extracting, so extraction always starts fresh when the thread
        // begins.
        cancelled = false;
        extractFrames();
    }

    public interface ThumbnailListener {

        void onThumbnail(VideoThumbnailInfo thumbnailInfo);

    }

}
