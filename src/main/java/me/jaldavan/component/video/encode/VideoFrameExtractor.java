/*
 * Opens a local video file with MediaMetadataRetriever and reads its duration right away. It can
 * hand back a default frame chosen by the retriever, and it must be released when done. The
 * constructor throws a RuntimeException if the path is empty or the file does not exist.
 */
package me.jaldavan.component.video.encode;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.File;

public class VideoFrameExtractor {

    private long duration = 0;
    private MediaMetadataRetriever retriever;

    public VideoFrameExtractor(String path) {
        if (TextUtils.isEmpty(path)) {
            throw new RuntimeException("path must be not null !");
        }
        File sourceFile = new File(path);
        if (!sourceFile.exists()) {
            throw new RuntimeException("path file   not exists !");
        }
        retriever = new MediaMetadataRetriever();
        retriever.setDataSource(sourceFile.getAbsolutePath());
        duration = readDuration();
    }

    public Bitmap getFrame() {
        // With no time argument, the retriever chooses which frame to return.
        return retriever.getFrameAtTime();
    }

    public long readDuration() {
        String durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The duration metadata is in milliseconds; missing metadata gives 0, while a non-numeric
        // value makes Long.valueOf throw NumberFormatException.
        return TextUtils.isEmpty(durationString) ? 0 : Long.valueOf(durationString);
    }

    public void release() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
