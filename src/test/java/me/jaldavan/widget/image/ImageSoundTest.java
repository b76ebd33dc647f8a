/*
 * Loads a PNG file and a GIF into AdoreImageView and checks what its display listener reports:
 * origin, size, mime type, a memory-cache hit on a second load, and the cause of a failure. A
 * voice clip is then recorded with AudioRecorder and played with PlayerManager, and time moves
 * forward by idling Robolectric's main looper.
 */
package me.jaldavan.widget.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Looper;

import com.allaren.image.drawable.ImageSourceInfo;
import com.allaren.image.request.ImageDisplayCallback;
import com.allaren.image.request.ImageError;
import com.allaren.image.request.ImageLoadFailure;
import com.allaren.image.request.ImageOrigin;
import com.allaren.sound.player.PlayConfig;
import com.allaren.sound.player.PlayerManager;
import com.allaren.sound.record.AudioRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

/**
 * Images load into the app's image view through the image engine (a file and a GIF,
 * a memory cache hit the second time, the cause of a failure), and a voice clip is recorded and
 * played through the sound classes, as far as Robolectric's recorder and player go.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageSoundTest {

    /** What the view's listener heard of one display. */
    private static class Heard implements ImageDisplayCallback {
        /**
         * Each callback writes its fields on the main looper, and the test reads them after show
         * returns; every final callback sets done, so show's loop ends on success, error or
         * failure.
         */
        Drawable drawable;
        ImageOrigin origin;
        ImageSourceInfo info;
        ImageLoadFailure failure;
        boolean done;

        @Override
        public void onStarted() {
        }

        @Override
        public void onCompleted(Drawable drawable, ImageOrigin origin, ImageSourceInfo info) {
            this.drawable = drawable;
            this.origin = origin;
            this.info = info;
            done = true;
        }

        @Override
        public void onError(ImageError cause) {
            done = true;
        }

        @Override
        public void onFailed(ImageLoadFailure failure) {
            this.failure = failure;
            done = true;
        }
    }

    /**
     * Sets the listener before displayImage so that no callback is missed, then polls up to 200
     * times with 20 ms sleeps (about 4 seconds), idling the main looper each time so that posted
     * results get delivered.
     */
    private static Heard show(AdoreImageView view, String uri) throws Exception {
        Heard heard = new Heard();
        view.setDisplayListener(heard);
        view.displayImage(uri);
        for (int i = 0; i < 200 && !heard.done; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer for " + uri, heard.done);
        return heard;
    }

    @Test
    public void imagesLoadIntoTheViewAndAreCached() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File png = new File(app.getCacheDir(), "photo.png");
        Bitmap source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(png)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File gif = new File(app.getCacheDir(), "smile.gif");
        // AWT writes the GIF because Bitmap.CompressFormat has no GIF format; at 16x12, its width
        // can be checked later.
        ImageIO.write(new java.awt.image.BufferedImage(16, 12, java.awt.image.BufferedImage.TYPE_BYTE_INDEXED), "gif", gif);

        AdoreImageView view = new AdoreImageView(app);
        Heard first = show(view, png.getPath());
        assertEquals(ImageOrigin.LOCAL, first.origin);
        assertEquals(40, first.info.getWidth());
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        assertNotNull(((BitmapDrawable) view.getDrawable()).getBitmap());

        // The same path on the same view: this time the bitmap comes from the memory cache, not
        // from the file.
        Heard again = show(view, png.getPath());
        assertEquals(ImageOrigin.MEMORY_CACHE, again.origin);

        Heard animated = show(new AdoreImageView(app), "file://" + gif.getPath());
        assertEquals("image/gif", animated.info.getMimeType());
        assertEquals(16, animated.info.getWidth());
        assertNotNull(animated.drawable);
    }

    @Test
    public void failedLoadsReportTheirCause() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdoreImageView view = new AdoreImageView(app);
        assertEquals(ImageLoadFailure.SOURCE_NOT_FOUND, show(view, "/no/such/photo.jpg").failure);
        // An empty string is rejected as an invalid uri, whereas a well-formed path to a missing
        // file gives SOURCE_NOT_FOUND.
        assertEquals(ImageLoadFailure.URI_INVALID, show(view, "").failure);
    }

    @Test
    public void aShortRecordingIsMadeAndPlayed() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice.amr");
        AudioRecorder recorder = AudioRecorder.getInstance();
        // Records from the microphone into voice.amr in AMR narrowband format and encoding; the
        // other arguments are passed exactly as given.
        recorder.start(MediaRecorder.AudioSource.MIC, MediaRecorder.OutputFormat.AMR_NB,
                MediaRecorder.AudioEncoder.AMR_NB, 8000, 6, 1, clip, 60000, null);
        assertTrue(recorder.isRecording());
        // Moves the main looper's clock on by two seconds, so getDuration reads at least 2000
        // afterwards without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(recorder.getDuration() >= 2000);
        recorder.stop();
        assertFalse(recorder.isRecording());

        // Robolectric's player knows a source only when it is told its length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        AtomicBoolean completed = new AtomicBoolean();
        PlayerManager player = PlayerManager.getInstance();
        // play returns true once the source opens, and the listener sets completed when playback
        // ends.
        assertTrue(player.play(PlayConfig.newBuilder(clip.getPath()).build(), mp -> completed.set(true), null));
        assertTrue(player.isPlaying());
        assertEquals(2000, player.getDuration());
        // 2500 ms of looper time goes past the 2000 ms length given to Robolectric, so the
        // completion listener fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(completed.get());

        // a source that cannot be opened plays nothing
        assertFalse(player.play(PlayConfig.newBuilder("/no/such/voice.amr").build(), null, null));
        // After the failed play the player is idle, even though the previous clip played through
        // to its end.
        assertFalse(player.isPlaying());
    }
}
