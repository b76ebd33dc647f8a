/*
 * Extracts thumbnail bitmaps from a video file in the background with MediaMetadataRetriever. Each
 * requestFrame call queues one grab on a single worker thread, so frames are produced one at a
 * time in request order and are tagged with an increasing index. Results go to the FrameCallback
 * on the worker thread. release stops the queue and frees the retriever; after that, pending grabs
 * do nothing.
 */
package me.jaldavan.component.video.encode;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailExtractor {

    private ExecutorService executor = Executors.newFixedThreadPool(1);
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    private FrameCallback callback;
    private int frameCounter;

    public ThumbnailExtractor(String videoPath) {
        retriever.setDataSource(videoPath);
    }

    /**
     * Reads the callback into a local once, so that release nulling the field cannot cause a null
     * call between the check and onFrame.
     */
    private void grabFrame(long posMs, int thumbNo) {
        FrameCallback cb = callback;
        if (cb != null) {
            Bitmap frame;
            synchronized (retriever) {
                // The check and the grab share the lock that release holds while freeing the
                // retriever, so a grab never runs on a released retriever.
                if (executor.isShutdown()) {
                    return;
                }
                // The retriever takes microseconds, hence posMs * 1000; OPTION_CLOSEST_SYNC
                // returns the sync frame nearest that time rather than the exact frame.
                frame = retriever.getFrameAtTime(posMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            }
            cb.onFrame(frame, posMs, thumbNo);
        }
    }

    public ThumbnailExtractor setCallback(FrameCallback callback) {
        this.callback = callback;
        return this;
    }

    public void release() {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
        if (retriever != null) {
            try {
                synchronized (retriever) {
                    retriever.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        callback = null;
    }

    /**
     * Returns false once release has shut down the executor; otherwise the grab is queued and the
     * index is taken in call order.
     */
    public boolean requestFrame(long posMs) {
        if (executor.isShutdown()) {
            return false;
        }
        final int newFrameNo = frameCounter++;
        executor.submit(() -> grabFrame(posMs, newFrameNo));
        return true;
    }

    public interface FrameCallback {
        void onFrame(Bitmap bmp, long pos, int index);
    }
}
