/*
 * Records audio into a file with one MediaRecorder held by a singleton. Start stops any earlier
 * recording, configures and starts a new recorder and notes the start time; stop or a recorder
 * error releases it and clears started. Duration is counted from the clock, not read from the
 * recorder.
 */
package com.allaren.sound.record;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;

/**
 * One shared MediaRecorder for voice clips. The state listener hears only of a recorder error or
 * a failed stop, after which the recorder has already been released.
 */
public class AudioRecorder {

    public static final int STATE_IDLE = 0;
    public static final int STATE_RECORDING = 1;
    public static final int STATE_ERROR = 2;

    public interface StateListener {
        void onStateChanged(int state);
    }

    private static final AudioRecorder instance = new AudioRecorder();

    private MediaRecorder recorder;
    private StateListener stateListener;
    private long startTime;
    private boolean started;

    public static AudioRecorder getInstance() {
        return instance;
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Bit rates under 1000 are taken as kbit/s. On failure isStarted() stays false.
     */
    public synchronized void start(int audioSource, int outputFormat, int audioEncoder, int sampleRate, int bitRate,
                                   int channels, File outputFile, int maxDurationMs,
                                   MediaRecorder.OnInfoListener infoListener) {
        // If stopping an earlier recording fails, the listener hears STATE_ERROR here, while the
        // monitor is still held.
        stop();
        MediaRecorder mr = new MediaRecorder();
        try {
            // MediaRecorder wants the source, then the output format, then the encoder and its
            // settings; another order throws IllegalStateException and ends in the catch.
            mr.setAudioSource(audioSource);
            mr.setOutputFormat(outputFormat);
            mr.setAudioEncoder(audioEncoder);
            mr.setAudioSamplingRate(sampleRate);
            // A value of 64 becomes 64000 bit/s, while 128000 is used as it is.
            mr.setAudioEncodingBitRate(bitRate < 1000 ? bitRate * 1000 : bitRate);
            mr.setAudioChannels(channels);
            mr.setOutputFile(outputFile.getAbsolutePath());
            // Zero or less sets no limit; reaching a set limit is reported to infoListener.
            if (maxDurationMs > 0) {
                mr.setMaxDuration(maxDurationMs);
            }
            mr.setOnInfoListener(infoListener);
            mr.setOnErrorListener((r, what, extra) -> onRecorderError());
            mr.prepare();
            mr.start();
        } catch (Exception e) {
            e.printStackTrace();
            mr.release();
            return;
        }
        recorder = mr;
        started = true;
        // elapsedRealtime keeps counting through sleep and is not moved by wall-clock changes, so
        // getDuration is unaffected when the time is set.
        startTime = SystemClock.elapsedRealtime();
    }

    private void onRecorderError() {
        // The lock covers only the release; the listener runs after it is let go.
        synchronized (this) {
            release();
        }
        if (stateListener != null) {
            stateListener.onStateChanged(STATE_ERROR);
        }
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized boolean isRecording() {
        return started && recorder != null;
    }

    /**
     * Milliseconds since the recording started, 0 when idle.
     */
    public synchronized int getDuration() {
        return started ? (int) (SystemClock.elapsedRealtime() - startTime) : 0;
    }

    public synchronized void stop() {
        if (recorder == null) {
            return;
        }
        boolean failed = false;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // A stop right after start has no data and throws; the file is then unusable.
            e.printStackTrace();
            failed = true;
        }
        // Released even after a failed stop, so the next start begins with a fresh recorder.
        release();
        if (failed && stateListener != null) {
            stateListener.onStateChanged(STATE_ERROR);
        }
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        started = false;
    }
}
