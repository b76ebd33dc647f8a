package me.jaldavan.host;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import javax.imageio.ImageIO;

/**
 * Makes the phone's pictures and videos, as its camera would have taken them.
 * <p>
 * A picture is a real JPEG (a colour gradient with a few shapes). A video is a real MP4 with one
 * H.264 (baseline) video track, 64x48 at 10 frames a second, a key frame every second: each key
 * frame carries its picture uncoded (I_PCM macroblocks), the frames between repeat it (skipped
 * macroblocks), so no encoder is needed; the stream is put into the MP4 with isoparser. Any MP4
 * reader (isoparser, as the app's clip cutter uses, or a desktop player) reads it. Robolectric's
 * media reader reads no file, so {@link #video} also tells it what a phone's would find: the
 * duration, size and mime type (MediaMetadataRetriever), the picture at each millisecond (the key
 * frame before it, as OPTION_CLOSEST_SYNC gives). The phone's player ({@link Player}) reads the file.
 */
public final class MediaMaker {

    static final int VIDEO_WIDTH = 64;
    static final int VIDEO_HEIGHT = 48;
    private static final int FPS = 10;
    /** isoparser's time units per second, and per frame. */
    private static final long TIMESCALE = 90000;
    private static final int FRAME_TICKS = (int) (TIMESCALE / FPS);
    /** Frames are registered with the retriever for each millisecond up to this length. */
    private static final int FRAMES_FOR_MS = 120_000;

    private MediaMaker() {
    }

    // ---- pictures ----

    /** The picture number "seed" of the phone, drawn at that size. */
    static BufferedImage drawing(int width, int height, int seed) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        float hue = (seed * 0.13f) % 1f;
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, 0.5f, 0.95f),
                width, height, Color.getHSBColor((hue + 0.2f) % 1f, 0.7f, 0.6f)));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.getHSBColor((hue + 0.5f) % 1f, 0.6f, 0.9f));
        int d = Math.min(width, height) / 3;
        g.fillOval(width / 4 + (seed * d / 3) % (width / 2 + 1), height / 3, d, d);
        g.setColor(Color.WHITE);
        g.fillRect(0, height * 4 / 5, width, height / 20 + 1);
        g.dispose();
        return image;
    }

    /** Writes a JPEG picture of that size to the file. */
    public static File picture(File file, int width, int height, int seed) throws IOException {
        file.getParentFile().mkdirs();
        if (!ImageIO.write(drawing(width, height, seed), "jpg", file)) {
            throw new IOException("no JPEG writer");
        }
        return file;
    }

    // ---- videos ----

    /**
     * Writes an MP4 of that many seconds to the file and tells Robolectric's media reader about
     * it (see the class comment).
     */
    public static File video(File file, int seconds) throws IOException {
        known(file, seconds, mp4(file, seconds));
        return file;
    }

    /** Writes the MP4 alone, telling no reader (the server stand-in's sample videos); returns its key frames. */
    public static BufferedImage[] mp4(File file, int seconds) throws IOException {
        file.getParentFile().mkdirs();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        nal(stream, 0x67, sps());
        nal(stream, 0x68, pps());
        BufferedImage[] keyFrames = new BufferedImage[seconds];
        for (int s = 0; s < seconds; s++) {
            keyFrames[s] = drawing(VIDEO_WIDTH, VIDEO_HEIGHT, s);
            nal(stream, 0x65, idrSlice(keyFrames[s], s));
            for (int f = 1; f < FPS; f++) {
                nal(stream, 0x41, skippedSlice(f));
            }
        }
        Movie movie = new Movie();
        movie.addTrack(new H264TrackImpl(new MemoryDataSourceImpl(stream.toByteArray()), "und",
                TIMESCALE, FRAME_TICKS));
        Container mp4 = new DefaultMp4Builder().build(movie);
        try (FileOutputStream out = new FileOutputStream(file); FileChannel channel = out.getChannel()) {
            mp4.writeContainer(channel);
        }
        return keyFrames;
    }

    /** What Robolectric's retriever is to find for the video file. */
    private static void known(File file, int seconds, BufferedImage[] keyFrames) {
        long durationMs = seconds * 1000L;
        for (String name : new String[]{file.getPath(), "file://" + file.getPath()}) {
            DataSource source = DataSource.toDataSource(name);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(durationMs));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                    String.valueOf(VIDEO_WIDTH));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                    String.valueOf(VIDEO_HEIGHT));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT,
                    String.valueOf(seconds * FPS));
            Bitmap[] bitmaps = new Bitmap[seconds];
            for (int s = 0; s < seconds; s++) {
                bitmaps[s] = bitmap(keyFrames[s]);
            }
            // getFrameAtTime takes microseconds; the retriever's shadow knows exact times only.
            ShadowMediaMetadataRetriever.addFrame(source, -1, bitmaps[0]);
            long frames = Math.min(durationMs, FRAMES_FOR_MS);
            for (long ms = 0; ms < frames; ms++) {
                ShadowMediaMetadataRetriever.addFrame(source, ms * 1000, bitmaps[(int) (ms / 1000)]);
            }
        }
    }

    private static Bitmap bitmap(BufferedImage image) {
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        return Bitmap.createBitmap(pixels, image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /** Sequence parameter set: baseline, one reference frame, frame_num of 4 bits, POC type 2. */
    private static byte[] sps() {
        Bits b = new Bits();
        b.u(8, 66).u(8, 0xC0).u(8, 30); // profile, constraint_set0/1, level 3.0
        b.ue(0);                        // seq_parameter_set_id
        b.ue(0);                        // log2_max_frame_num_minus4
        b.ue(2);                        // pic_order_cnt_type
        b.ue(1);                        // max_num_ref_frames
        b.u(1, 0);                      // gaps_in_frame_num_value_allowed_flag
        b.ue(VIDEO_WIDTH / 16 - 1).ue(VIDEO_HEIGHT / 16 - 1);
        b.u(1, 1).u(1, 1).u(1, 0);      // frame_mbs_only, direct_8x8_inference, no cropping
        b.u(1, 1);                      // vui_parameters_present_flag
        b.u(1, 0).u(1, 0).u(1, 0).u(1, 0); // no aspect ratio, overscan, signal type, chroma location
        b.u(1, 1).u(32, 1).u(32, 2 * FPS).u(1, 1); // timing: 1 / (2 * fps) a field, fixed rate
        b.u(1, 0).u(1, 0).u(1, 0).u(1, 0); // no HRD, no pic_struct, no bitstream restriction
        return b.trailing();
    }

    /** Picture parameter set: CAVLC, one slice group, QP 26, no deblocking control. */
    private static byte[] pps() {
        Bits b = new Bits();
        b.ue(0).ue(0);        // pic and seq parameter set ids
        b.u(1, 0).u(1, 0);    // CAVLC, no bottom_field_pic_order_in_frame
        b.ue(0).ue(0).ue(0);  // one slice group, one reference in each list
        b.u(1, 0).u(2, 0);    // no weighted prediction
        b.se(0).se(0).se(0);  // pic_init_qp/qs, chroma_qp_index_offset
        b.u(1, 0).u(1, 0).u(1, 0); // deblocking control, constrained intra, redundant_pic_cnt
        return b.trailing();
    }

    /** A key frame: every macroblock I_PCM, its samples taken from the picture (BT.601). */
    private static byte[] idrSlice(BufferedImage picture, int idrId) {
        Bits b = new Bits();
        b.ue(0).ue(7).ue(0);  // first_mb_in_slice, slice_type I, pps id
        b.u(4, 0);            // frame_num
        b.ue(idrId & 0xFFFF); // idr_pic_id
        b.u(1, 0).u(1, 0);    // dec_ref_pic_marking: no_output_of_prior_pics, not long-term
        b.se(0);              // slice_qp_delta
        for (int my = 0; my < VIDEO_HEIGHT / 16; my++) {
            for (int mx = 0; mx < VIDEO_WIDTH / 16; mx++) {
                b.ue(25);     // mb_type I_PCM
                b.align();
                for (int y = 0; y < 16; y++) {
                    for (int x = 0; x < 16; x++) {
                        int rgb = picture.getRGB(mx * 16 + x, my * 16 + y);
                        b.u(8, clamp(16 + (66 * r(rgb) + 129 * g(rgb) + 25 * bl(rgb) + 128 >> 8)));
                    }
                }
                for (int plane = 0; plane < 2; plane++) {
                    for (int y = 0; y < 8; y++) {
                        for (int x = 0; x < 8; x++) {
                            int rgb = picture.getRGB(mx * 16 + x * 2, my * 16 + y * 2);
                            int c = plane == 0
                                    ? 128 + (-38 * r(rgb) - 74 * g(rgb) + 112 * bl(rgb) + 128 >> 8)
                                    : 128 + (112 * r(rgb) - 94 * g(rgb) - 18 * bl(rgb) + 128 >> 8);
                            b.u(8, clamp(c));
                        }
                    }
                }
            }
        }
        return b.trailing();
    }

    /** A frame that repeats the one before: a P slice whose macroblocks are all skipped. */
    private static byte[] skippedSlice(int frameNum) {
        Bits b = new Bits();
        b.ue(0).ue(5).ue(0);  // first_mb_in_slice, slice_type P, pps id
        b.u(4, frameNum & 15);
        b.u(1, 0);            // num_ref_idx_active_override_flag
        b.u(1, 0);            // ref_pic_list_modification_flag_l0
        b.u(1, 0);            // adaptive_ref_pic_marking_mode_flag
        b.se(0);              // slice_qp_delta
        b.ue(VIDEO_WIDTH / 16 * (VIDEO_HEIGHT / 16)); // mb_skip_run: all of them
        return b.trailing();
    }

    private static int r(int rgb) {
        return rgb >> 16 & 0xFF;
    }

    private static int g(int rgb) {
        return rgb >> 8 & 0xFF;
    }

    private static int bl(int rgb) {
        return rgb & 0xFF;
    }

    private static int clamp(int v) {
        return Math.max(16, Math.min(235, v));
    }

    /** An Annex B NAL unit: start code, header, the payload with emulation prevention bytes. */
    private static void nal(ByteArrayOutputStream out, int header, byte[] rbsp) {
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(header);
        int zeros = 0;
        for (byte value : rbsp) {
            if (zeros >= 2 && (value & 0xFF) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(value);
            zeros = value == 0 ? zeros + 1 : 0;
        }
    }

    /** Writes bits, most significant first, with the exp-Golomb codes of H.264. */
    private static final class Bits {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int current;
        private int count;

        Bits u(int bits, long value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = current << 1 | (int) (value >> i & 1);
                if (++count == 8) {
                    bytes.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int bits = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(bits - 1, 0).u(bits, value + 1);
        }

        Bits se(int value) {
            return ue(value > 0 ? 2 * value - 1 : -2 * value);
        }

        Bits align() {
            while (count != 0) {
                u(1, 0);
            }
            return this;
        }

        byte[] trailing() {
            u(1, 1);
            align();
            return bytes.toByteArray();
        }
    }
}
