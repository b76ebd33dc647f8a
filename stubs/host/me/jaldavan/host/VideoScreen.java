/*
 * Backs a VideoView with a MediaPlayer opened afresh for each source: its callbacks set the
 * prepared or failed flags and reach the app's listeners, start, pause and seek pass to that
 * player once it is prepared, and state() turns the result into a text label.
 */
package me.jaldavan.host;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;

/**
 * The phone's video view (Robolectric's only keeps what it is told): the video it is given opens
 * in the phone's player ({@link Player}), which prepares it; then the view's prepared listener
 * runs, and the video plays once the app has started the view. The app's info, completion and
 * error listeners hear the player. {@link #state} is what the screen shows of it.
 */
@Implements(VideoView.class)
public class VideoScreen extends ShadowVideoView {

    @RealObject
    private VideoView view;
    private MediaPlayer player;
    private MediaPlayer.OnInfoListener infoListener;
    private String name;
    private boolean prepared;
    private boolean failed;

    @Implementation
    @Override
    protected void setVideoPath(String path) {
        super.setVideoPath(path);
        open(path);
    }

    @Implementation
    @Override
    protected void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        open(uri.toString());
    }

    @Implementation
    protected void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        infoListener = listener;
    }

    private void open(String source) {
        release();
        name = Uri.parse(source).getLastPathSegment();
        player = new MediaPlayer();
        player.setOnPreparedListener(this::prepared);
        player.setOnInfoListener((mp, what, extra) -> infoListener != null && infoListener.onInfo(mp, what, extra));
        player.setOnCompletionListener(mp -> {
            if (getOnCompletionListener() != null) {
                getOnCompletionListener().onCompletion(mp);
            }
        });
        player.setOnErrorListener(this::failed);
        try {
            if (source.startsWith("/")) {
                player.setDataSource(source);
            } else {
                player.setDataSource(view.getContext(), Uri.parse(source));
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void prepared(MediaPlayer mp) {
        prepared = true;
        setDuration(mp.getDuration());
        if (getOnPreparedListener() != null) {
            getOnPreparedListener().onPrepared(mp);
        }
        if (super.getCurrentPosition() > 0) {
            mp.seekTo(super.getCurrentPosition());
        }
        if (getCurrentVideoState() == START) {
            mp.start();
        }
    }

    private boolean failed(MediaPlayer mp, int what, int extra) {
        failed = true;
        prepared = false;
        return getOnErrorListener() != null && getOnErrorListener().onError(mp, what, extra);
    }

    private void release() {
        if (player != null) {
            player.release();
        }
        player = null;
        name = null;
        prepared = false;
        failed = false;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        if (prepared && !player.isPlaying()) {
            player.start();
        }
    }

    @Implementation
    @Override
    protected void pause() {
        super.pause();
        if (prepared && player.isPlaying()) {
            player.pause();
        }
    }

    @Implementation
    @Override
    protected void stopPlayback() {
        super.stopPlayback();
        release();
    }

    @Implementation
    @Override
    protected boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    @Implementation
    @Override
    protected void seekTo(int msec) {
        super.seekTo(msec);
        if (prepared) {
            player.seekTo(msec);
        }
    }

    @Implementation
    @Override
    protected int getCurrentPosition() {
        // Before preparation this gives the position kept by the shadow's seekTo, unlike Android's
        // VideoView, which gives 0 until its player is in a playback state.
        return prepared ? player.getCurrentPosition() : super.getCurrentPosition();
    }

    /** What the screen shows: "[playing VID_0001.mp4 12s]", paused, opening, or can't play; null with no video. */
    public String state() {
        if (name == null) {
            return null;
        }
        if (!prepared) {
            return "[" + (failed ? "can't play " : "opening ") + name + "]";
        }
        return "[" + (player.isPlaying() ? "playing " : "paused ") + name + " "
                + Math.round(player.getDuration() / 1000.0) + "s]";
    }
}
