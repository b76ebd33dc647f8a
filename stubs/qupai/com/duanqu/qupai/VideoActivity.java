package com.duanqu.qupai;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.duanqu.qupai.media.VideoThumbnails;
import com.duanqu.qupai.projectclient.EditResult;
import com.duanqu.qupai.recorder.EditorCreateInfo;
import com.duanqu.qupai.upload.a;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the Qupai SDK's recorder and editor screen, which films with the camera through
 * the SDK's native engine and renderer. The SDK records only under a granted licence: while
 * upload.a reports none, this screen ends at once with RESULT_CANCELED. With a licence it takes
 * a clip from the system's video picker, or writes its own small placeholder clip when no picker
 * is installed, puts the clip and a thumbnail at the paths the request names and returns them in
 * the Bundle that EditResult reads.
 */
public class VideoActivity extends Activity {

    private static final String TAG = "VideoActivity";

    private static final int REQUEST_PICK_VIDEO = 1;

    private static final int DEFAULT_THUMBNAIL_WIDTH = 240;
    private static final int DEFAULT_THUMBNAIL_HEIGHT = 427;

    /**
     * An MP4 file-type box with no tracks: the placeholder clip.
     */
    private static final byte[] PLACEHOLDER_CLIP = {
            0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '1'
    };

    private EditorCreateInfo _CreateInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!a.getInstance().isAuthorized()) {
            Log.w(TAG, "no licence, recording refused");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        _CreateInfo = new EditorCreateInfo(getIntent());
        if (savedInstanceState != null) {
            // the picker started before is still open
            return;
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("video/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        if (pick.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(pick, REQUEST_PICK_VIDEO);
        } else {
            finishWithClip(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_VIDEO) {
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        finishWithClip(data.getData());
    }

    /**
     * Writes the picked clip, or the placeholder when source is null, and its thumbnail, then
     * ends with the result. A write failure ends with RESULT_CANCELED.
     */
    private void finishWithClip(Uri source) {
        String videoPath = _CreateInfo.get_OutputVideoPath();
        String thumbnailPath = _CreateInfo.get_OutputThumbnailPath();
        File video = new File(videoPath);
        try {
            if (source != null) {
                copy(getContentResolver().openInputStream(source), video);
            } else {
                writePlaceholderClip(video);
            }
            if (!VideoThumbnails.createVideoThumbnail(videoPath, null, thumbnailPath)) {
                writePlaceholderThumbnail(thumbnailPath);
            }
        } catch (IOException e) {
            Log.e(TAG, "clip not written", e);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        EditResult result = new EditResult();
        result.setExportPath(videoPath);
        result.setExportThumbnail(new String[]{thumbnailPath});
        result.setDurationNano(readDurationNano(videoPath));
        result.setTimestamp();
        Intent data = new Intent();
        data.putExtra(EditResult.RESULT_KEY, result.get());
        setResult(RESULT_OK, data);
        finish();
    }

    private static void copy(InputStream in, File to) throws IOException {
        if (in == null) {
            throw new IOException("cannot open the picked clip");
        }
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static void writePlaceholderClip(File to) throws IOException {
        OutputStream out = new FileOutputStream(to);
        try {
            out.write(PLACEHOLDER_CLIP);
        } finally {
            out.close();
        }
    }

    /**
     * One solid grey frame at the requested thumbnail size.
     */
    private void writePlaceholderThumbnail(String path) throws IOException {
        int width = _CreateInfo._OutputThumbnailWidth > 0 ? _CreateInfo._OutputThumbnailWidth : DEFAULT_THUMBNAIL_WIDTH;
        int height = _CreateInfo._OutputThumbnailHeight > 0 ? _CreateInfo._OutputThumbnailHeight : DEFAULT_THUMBNAIL_HEIGHT;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        OutputStream out = new FileOutputStream(path);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
            bitmap.recycle();
        }
    }

    /**
     * 0 when the clip's length cannot be read.
     */
    private static long readDurationNano(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : TimeUnit.MILLISECONDS.toNanos(Long.parseLong(ms));
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "release failed", e);
            }
        }
    }
}
