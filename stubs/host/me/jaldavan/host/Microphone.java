package me.jaldavan.host;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The phone's microphone (Robolectric's recorder writes nothing): what was recorded is in the
 * output file when the recording stops, an AMR clip as long as the recording (silent 20 ms
 * frames), which the phone's player ({@link Player}) reads like any other.
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {

    private long started;

    @Implementation
    @Override
    protected void start() {
        super.start();
        started = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write("#!AMR\n".getBytes("US-ASCII"));
            byte[] frame = new byte[13];
            frame[0] = 0x04; // 4.75 kbit/s, good quality
            for (long ms = 20; ms <= SystemClock.uptimeMillis() - started; ms += 20) {
                out.write(frame);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
