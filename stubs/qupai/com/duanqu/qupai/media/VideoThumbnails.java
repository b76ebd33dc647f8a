package com.duanqu.qupai.media;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stands in for the Qupai SDK's native thumbnail maker: the first frame of a video, turned by
 * the display matrix, written as a JPEG. It decodes with the platform's MediaMetadataRetriever.
 */
public final class VideoThumbnails {

    private static final String TAG = "VideoThumbnails";

    private VideoThumbnails() {
    }

    /**
     * False when the video cannot be decoded or the JPEG cannot be written.
     */
    public static boolean createVideoThumbnail(String video, Matrix matrix, String outPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame;
        try {
            retriever.setDataSource(video);
            frame = retriever.getFrameAtTime(0);
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot decode " + video, e);
            return false;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "release failed", e);
            }
        }
        if (frame == null) {
            return false;
        }
        Bitmap shown = matrix == null || matrix.isIdentity() ? frame
                : Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(outPath);
            return shown.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + outPath, e);
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.w(TAG, "close failed", e);
                }
            }
        }
    }
}
