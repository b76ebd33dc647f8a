/*
 * Keeps one process-wide MediaPlayer behind a singleton whose methods all synchronize on it. Play
 * stops and releases any current player before building, preparing and starting a new one, and the
 * queries answer 0 or false when nothing is loaded.
 */
package com.allaren.sound.player;

import android.media.MediaPlayer;

/**
 * One shared MediaPlayer: a new play stops the one before it.
 */
public class PlayerManager {

    private static final PlayerManager instance = new PlayerManager();

    private MediaPlayer player;
    private boolean prepared;

    public static PlayerManager getInstance() {
        return instance;
    }

    /**
     * Prepares synchronously and starts; returns false, with nothing playing, when the source
     * cannot be opened.
     */
    public synchronized boolean play(PlayConfig config, MediaPlayer.OnCompletionListener completionListener,
                                     MediaPlayer.OnErrorListener errorListener) {
        // Stopping first means a failed play leaves nothing playing, not the previous sound.
        stop();
        MediaPlayer mp = new MediaPlayer();
        try {
            config.applyTo(mp);
            mp.setOnCompletionListener(completionListener);
            mp.setOnErrorListener(errorListener);
            // prepare blocks the calling thread until the source is ready.
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
            mp.release();
            return false;
        }
        // Assigned only after start succeeds, so the field is either null or a prepared player.
        player = mp;
        prepared = true;
        return true;
    }

    public synchronized boolean isPlaying() {
        try {
            return player != null && player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public synchronized int getCurrentPosition() {
        try {
            // A player in a state that rejects the query throws IllegalStateException, reported
            // here as 0.
            return player != null && prepared ? player.getCurrentPosition() : 0;
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public synchronized int getDuration() {
        try {
            return player != null && prepared ? player.getDuration() : 0;
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public synchronized void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        player.release();
        player = null;
        prepared = false;
    }
}
