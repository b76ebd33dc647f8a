/*
 * Plays one voice message at a time through AudioPlayer and tells a listener when it starts,
 * completes or stops. playMessage posts to the audio thread, where the message and listener are
 * stored, the local file or else the URL is chosen, onStart is sent and startPlayback begins with
 * a callback. After a normal finish, a completion chime follows through AssetPlayer.
 */
package me.jaldavan.service.audio;

import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.allaren.sound.player.PlayConfig;

import me.jaldavan.App;
import me.jaldavan.model.bean.message.VoiceMessage;
import me.jaldavan.util.helper.ThreadUtils;

public class VoiceMessagePlayer extends AudioPlayer {

    public interface VoiceMessageListener {

        @WorkerThread
        void onStart(VoiceMessage message);

        @WorkerThread
        void onCompleted(VoiceMessage message);

        @WorkerThread
        void onStop(VoiceMessage message);
    }

    /**
     * The message of the latest request, paired with the listener below; clear() resets both when
     * that playback ends or is stopped.
     */
    private static VoiceMessage playingMessage;

    private static VoiceMessageListener listener;

    private static void playInternal(VoiceMessage message, VoiceMessageListener listener, boolean speakerOn) {

        // These are set before startPlayback, whose internal stop() makes the previous callback
        // send onStop; that callback clears state only when its own message equals the current
        // one.
        VoiceMessagePlayer.playingMessage = message;
        VoiceMessagePlayer.listener = listener;

        // A null or empty file path falls back to the message URL.
        String path = TextUtils.isEmpty(message.getFilePath()) ? message.getUrl() : message.getFilePath();
        Uri uri = Uri.parse(path);

        try {
            PlayConfig config = PlayConfig.newBuilder(App.appContext, uri)
                    .setStreamType(0)
                    .build();

            // onStart is sent before playback begins, so a refused play is followed by onStop
            // through onError.
            notifyStart(listener, message);

            startPlayback(config, speakerOn, new PlaybackCallback() {
                @Override
                public void onStart() {
                    // no-op
                }

                @Override
                public void onStop() {
                    notifyStop(listener, message);

                    if (message.equals(playingMessage)) {
                        clear();
                    }
                }

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    notifyCompleted(listener, message);
                    if (message.equals(playingMessage)) {
                        clear();
                    }

                    // The chime is posted through ThreadUtils and uses speakerEnabled as it stands
                    // when the post runs.
                    ThreadUtils.post(() -> playCompletedSound());
                }

                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    notifyStop(listener, message);
                    if (message.equals(playingMessage)) {
                        clear();
                    }
                    return false;
                }

                private void playCompletedSound() {
                    AssetPlayer.playAssetWithCallback(
                            AssetPlayer.AssetSound.VOICE_PLAY_COMPLETED,
                            speakerEnabled,
                            null
                    );
                }
            });

        } catch (Exception e) {
            // Exceptions from building the config or starting playback are only printed, and the
            // stored message and listener stay set.
            e.printStackTrace();
        }
    }

    public static void playMessage(VoiceMessage message, boolean speakerOn, VoiceMessageListener listener) {

        if (message == null) {
            return;
        }

        handler.post(() -> playInternal(message, listener, speakerOn));
    }

    public static boolean isMessagePlaying(VoiceMessage message) {
        return isPlaying() && message != null && message.equals(playingMessage);
    }

    private static void notifyStart(VoiceMessageListener listener, VoiceMessage message) {
        if (listener != null && message != null) {
            listener.onStart(message);
        }
    }

    private static void notifyCompleted(VoiceMessageListener listener, VoiceMessage message) {
        if (listener != null && message != null) {
            listener.onCompleted(message);
        }
    }

    private static void notifyStop(VoiceMessageListener listener, VoiceMessage message) {
        if (listener != null && message != null) {
            listener.onStop(message);
        }
    }

    public static void stopPlayer() {
        handler.post(() -> stopInternal());
    }

    private static void clear() {
        playingMessage = null;
        listener = null;
    }

    /**
     * stopAsync, unlike stop(), does not call the playback callback's onStop, so the listener is
     * told only once, here.
     */
    private static void stopInternal() {
        if (listener != null) {
            listener.onStop(playingMessage);
        }
        stopAsync();
        clear();
    }
}
