/*
 * Plays a bundled audio asset through AudioPlayer on the shared audio thread and can report when
 * it ends. A request is posted to the handler, which opens the asset's file descriptor, passes it
 * to startPlayback with a callback that turns stop, completion and error into one onDone notice,
 * and then closes the descriptor. onDone is delivered through ThreadUtils.post, not on the audio
 * thread.
 */
package me.jaldavan.service.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.allaren.sound.player.PlayConfig;

import java.io.IOException;

import me.jaldavan.App;
import me.jaldavan.util.helper.ThreadUtils;

public class AssetPlayer extends AudioPlayer {

  public interface CompletionCallback {
    void onDone();
  }

  /**
   * Each path is relative to the app's assets folder, as AssetManager.openFd expects.
   */
  public enum AssetSound {
    AFTER_UPLOAD_VOICE("audio/after_upload_voice.mp3"),
    VOICE_PLAY_COMPLETED("audio/voice_play_completed.mp3");

    String assetPath;

    AssetSound(String path) {
      assetPath = path;
    }
  }

  public static void playAsset(AssetSound assetSound, boolean speakerOn) {
    playAssetWithCallback(assetSound, speakerOn, null);
  }

  /**
   * Returns at once; the callback may be null, in which case the end of playback is not reported.
   */
  public static void playAssetWithCallback(AssetSound assetSound, boolean speakerOn, CompletionCallback callback) {
    handler.post(() -> playAssetInternal(assetSound, speakerOn, callback));
  }

  private static void playAssetInternal(AssetSound sound, boolean speaker, CompletionCallback callback) {
    AssetFileDescriptor descriptor = null;
    try {
      descriptor = App.appContext.getAssets().openFd(sound.assetPath);
    } catch (IOException e) {
      e.printStackTrace();
    }
    // If the asset cannot be opened, nothing plays and the callback is never called.
    if (descriptor == null) {
      return;
    }

    AudioPlayer.startPlayback(
        PlayConfig.newBuilder(App.appContext, descriptor).setStreamType(0).build(),
        speaker,
        new PlaybackCallback() {
          @Override
          public void onStart() {
            // no-op
          }

          @Override
          public void onStop() {
            notifyDone(callback);
          }

          @Override
          public void onCompletion(MediaPlayer mp) {
            notifyDone(callback);
          }

          @Override
          public boolean onError(MediaPlayer mp, int what, int extra) {
            notifyDone(callback);
            return false;
          }
        }
    );
    // The descriptor is closed as soon as startPlayback returns, after the play request has been
    // handed to PlayerManager.
    try {
      descriptor.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static void notifyDone(CompletionCallback callback) {
    ThreadUtils.post(() -> dispatchDone(callback));
  }

  private static void dispatchDone(CompletionCallback callback) {
    if (callback != null) {
      callback.onDone();
    }
  }
}
