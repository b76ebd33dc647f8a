/*
 * Runs in a fixed order: compress checks the system version, picks an output file named after the
 * current time in milliseconds and calls transcode, deleting that file if anything throws.
 * transcode uses one loop in which an extractor feeds compressed video samples to a decoder, a
 * decoded frame is copied plane by plane through codec images into the H.264 encoder, and encoded
 * output is written to a muxer. The muxer is started on the encoder's first format change, with
 * the audio track added at that moment. Once the video ends, copyAudio opens a second extractor
 * and appends the audio samples. The shared instance keeps no state between calls.
 */
package me.jaldavan.component.video.encode;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Re-encodes a video at a lower bitrate so that it uploads faster. The video track is decoded and
 * encoded again as H.264 at the same size, and the audio track is copied unchanged. It needs
 * Android 5.0 (the codec image API); on older systems, or when the device's codecs cannot do it,
 * compress throws and the caller keeps the original file.
 */
public class MediaController {

    private static final String MIME_AVC = "video/avc";
    /**
     * Bits per second of the new video track.
     */
    private static final int TARGET_BITRATE = 2 * 1024 * 1024;
    /**
     * Used only when the source track's format carries no frame rate.
     */
    private static final int DEFAULT_FRAME_RATE = 30;
    /**
     * Interval in seconds, so the encoder asks for one key frame about every second.
     */
    private static final int I_FRAME_INTERVAL = 1;
    /**
     * Each dequeue waits at most 10 ms, so one stage with nothing ready does not stall the other
     * stages of the loop.
     */
    private static final long TIMEOUT_US = 10000L;

    /**
     * Volatile so the double-checked lock below never hands out a half-built instance.
     */
    private static volatile MediaController instance;

    public static MediaController getInstance() {
        if (instance == null) {
            synchronized (MediaController.class) {
                if (instance == null) {
                    instance = new MediaController();
                }
            }
        }
        return instance;
    }

    private MediaController() {
    }

    /**
     * Writes the re-encoded video as a new mp4 in outDir and returns its path; a partly written
     * file is deleted when it fails.
     */
    public String compress(Context context, String sourceUri, String outDir) throws IOException {
        // Checked before any file is created, so on old systems nothing is left in outDir.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new IOException("video compression needs Android 5.0");
        }
        File outFile = new File(outDir, System.currentTimeMillis() + ".mp4");
        // Set only after transcode returns; any exception, checked or not, leaves it false and the
        // finally block removes the partial file.
        boolean done = false;
        try {
            transcode(context, Uri.parse(sourceUri), outFile);
            done = true;
        } finally {
            if (!done) {
                outFile.delete();
            }
        }
        return outFile.getAbsolutePath();
    }

    /**
     * Returns the first track whose MIME type starts with the prefix, or -1 when no track matches.
     */
    private static int findTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rotation in degrees from the file's metadata; 0 when the key is missing or empty, or when
     * reading or parsing throws a runtime exception such as NumberFormatException. Errors from
     * release are swallowed.
     */
    private static int readRotation(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            return TextUtils.isEmpty(rotation) ? 0 : Integer.parseInt(rotation);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @TargetApi(21)
    private void transcode(Context context, Uri uri, File outFile) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        try {
            // Only the video track is selected on this extractor; audioIndex and audioFormat are
            // kept for copyAudio's separate pass.
            extractor.setDataSource(context, uri, null);
            int videoIndex = findTrack(extractor, "video/");
            if (videoIndex < 0) {
                throw new IOException("no video track");
            }
            int audioIndex = findTrack(extractor, "audio/");
            MediaFormat audioFormat = audioIndex >= 0 ? extractor.getTrackFormat(audioIndex) : null;
            MediaFormat inputFormat = extractor.getTrackFormat(videoIndex);
            extractor.selectTrack(videoIndex);

            // H.264 wants even sides.
            int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH) & ~1;
            // Clearing the low bit rounds an odd side down, e.g. 1081 becomes 1080, so the sides
            // can shrink by one pixel.
            int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT) & ~1;
            int frameRate = inputFormat.containsKey(MediaFormat.KEY_FRAME_RATE)
                    ? inputFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : DEFAULT_FRAME_RATE;

            // Asks for flexible YUV output so getOutputImage can return planes that copyImage can
            // read.
            inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(inputFormat, null, null, 0);
            decoder.start();

            MediaFormat outputFormat = MediaFormat.createVideoFormat(MIME_AVC, width, height);
            outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, TARGET_BITRATE);
            outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
            encoder = MediaCodec.createEncoderByType(MIME_AVC);
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            muxer = new MediaMuxer(outFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The orientation hint must be set before the muxer starts, so it is set here rather
            // than at the format change.
            muxer.setOrientationHint(readRotation(context, uri));

            MediaCodec.BufferInfo decodeInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo encodeInfo = new MediaCodec.BufferInfo();
            int videoTrack = -1;
            int audioTrack = -1;
            // Index of a decoder output buffer still waiting for an encoder input buffer, or -1
            // when none is waiting.
            int pendingFrame = -1;
            boolean inputDone = false;
            boolean decodeDone = false;
            boolean encodeDone = false;
            // Each pass feeds the decoder, takes at most one decoded frame, hands it on if the
            // encoder has room and drains one encoder output; the loop ends only on the encoder's
            // end-of-stream flag.
            while (!encodeDone) {
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                        // A negative size means the extractor has no samples left, so an empty
                        // buffer carrying the end-of-stream flag is queued instead.
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }

                // No new frame is taken while one is pending, because decodeInfo must keep
                // describing the pending frame until it reaches the encoder.
                if (!decodeDone && pendingFrame < 0) {
                    int index = decoder.dequeueOutputBuffer(decodeInfo, TIMEOUT_US);
                    if (index >= 0) {
                        boolean end = (decodeInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        // Empty buffers are released unless they carry end of stream, which must
                        // still be passed on so the encoder also ends.
                        if (decodeInfo.size > 0 || end) {
                            pendingFrame = index;
                        } else {
                            decoder.releaseOutputBuffer(index, false);
                        }
                    }
                }

                // A decoded frame waits here until the encoder has room for it.
                if (pendingFrame >= 0) {
                    int index = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        boolean end = (decodeInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        int size = 0;
                        if (decodeInfo.size > 0) {
                            Image source = decoder.getOutputImage(pendingFrame);
                            Image target = encoder.getInputImage(index);
                            if (source == null || target == null) {
                                throw new IOException("codec gives no YUV images");
                            }
                            copyImage(source, target, width, height);
                            source.close();
                            // Bytes of a 4:2:0 frame, e.g. 1280 x 720 gives 921600 luma plus
                            // 460800 chroma = 1382400.
                            size = width * height * 3 / 2;
                        }
                        encoder.queueInputBuffer(index, 0, size, decodeInfo.presentationTimeUs,
                                end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        // Released only after the copy, since the source image reads from this
                        // decoder buffer.
                        decoder.releaseOutputBuffer(pendingFrame, false);
                        pendingFrame = -1;
                        decodeDone = end;
                    }
                }

                int index = encoder.dequeueOutputBuffer(encodeInfo, TIMEOUT_US);
                // The muxer cannot start until the encoder reports its real output format, so this
                // branch both adds the tracks and starts it.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // All tracks must be added before the muxer starts, so the audio track is
                    // added together with the video one.
                    videoTrack = muxer.addTrack(encoder.getOutputFormat());
                    if (audioFormat != null) {
                        audioTrack = muxer.addTrack(audioFormat);
                    }
                    muxer.start();
                    muxerStarted = true;
                } else if (index >= 0) {
                    ByteBuffer data = encoder.getOutputBuffer(index);
                    // Codec-config buffers are not written as samples; that data reaches the muxer
                    // through the track format added above.
                    if ((encodeInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                            && encodeInfo.size > 0 && muxerStarted) {
                        // Narrows the buffer to the valid bytes that encodeInfo describes.
                        data.position(encodeInfo.offset);
                        data.limit(encodeInfo.offset + encodeInfo.size);
                        muxer.writeSampleData(videoTrack, data, encodeInfo);
                    }
                    encoder.releaseOutputBuffer(index, false);
                    encodeDone = (encodeInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            // Without a format change the muxer never started, so there is no playable file.
            if (!muxerStarted) {
                throw new IOException("encoder gave no output");
            }
            // Audio is appended only after the whole video track, and only when a track was added
            // for it at the format change.
            if (audioTrack >= 0) {
                copyAudio(context, uri, audioIndex, audioFormat, muxer, audioTrack);
            }
        } finally {
            // The muxer is stopped only if it was started, since stopping an unstarted MediaMuxer
            // throws IllegalStateException.
            extractor.release();
            if (decoder != null) {
                decoder.release();
            }
            if (encoder != null) {
                encoder.release();
            }
            if (muxer != null) {
                if (muxerStarted) {
                    muxer.stop();
                }
                muxer.release();
            }
        }
    }

    private static void copyAudio(Context context, Uri uri, int trackIndex, MediaFormat format,
                                  MediaMuxer muxer, int muxerTrack) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, uri, null);
            extractor.selectTrack(trackIndex);
            // Buffer size comes from the track's max-input-size when present, else 256 * 1024 =
            // 262144 bytes; a larger sample would not fit.
            int capacity = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                    ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 256 * 1024;
            ByteBuffer buffer = ByteBuffer.allocate(capacity);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int size;
            while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                // The extractor's sync-sample flag is carried over as the codec's key-frame flag
                // so the muxer marks the same samples as sync points.
                int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                // Each sample is read to offset 0 of the reused buffer, so the offset is always 0.
                info.set(0, size, extractor.getSampleTime(), flags);
                muxer.writeSampleData(muxerTrack, buffer, info);
                extractor.advance();
            }
        } finally {
            extractor.release();
        }
    }

    /**
     * Copies a YUV 4:2:0 frame plane by plane, following each image's row and pixel strides and
     * the source's crop.
     */
    @TargetApi(21)
    private static void copyImage(Image source, Image target, int width, int height) {
        // The crop rectangle gives the visible area inside the decoder's possibly padded buffer.
        Rect crop = source.getCropRect();
        Image.Plane[] sourcePlanes = source.getPlanes();
        Image.Plane[] targetPlanes = target.getPlanes();
        // Planes 0, 1 and 2 are Y, U and V.
        for (int p = 0; p < 3; p++) {
            // The two chroma planes have half the width and height of the luma plane.
            int shift = p == 0 ? 0 : 1;
            // Clamped to both the crop and the encoder size, then halved for chroma: a 1280-wide
            // crop gives 1280 luma and 640 chroma samples per row.
            int planeWidth = Math.min(width, crop.width()) >> shift;
            int planeHeight = Math.min(height, crop.height()) >> shift;
            // The crop's left and top are halved as well, so chroma reading starts at the matching
            // position.
            int left = crop.left >> shift;
            int top = crop.top >> shift;
            ByteBuffer from = sourcePlanes[p].getBuffer();
            ByteBuffer to = targetPlanes[p].getBuffer();
            int fromRow = sourcePlanes[p].getRowStride();
            int fromPixel = sourcePlanes[p].getPixelStride();
            int toRow = targetPlanes[p].getRowStride();
            int toPixel = targetPlanes[p].getPixelStride();
            for (int y = 0; y < planeHeight; y++) {
                // With row stride 1344, pixel stride 2, top 0 and left 4, row 3 starts at 3 * 1344
                // + 4 * 2 = 4040.
                int fromOffset = (y + top) * fromRow + left * fromPixel;
                int toOffset = y * toRow;
                for (int x = 0; x < planeWidth; x++) {
                    // Absolute get and put leave the buffers' positions unchanged, so no reset is
                    // needed between rows or planes.
                    to.put(toOffset + x * toPixel, from.get(fromOffset + x * fromPixel));
                }
            }
        }
    }
}
