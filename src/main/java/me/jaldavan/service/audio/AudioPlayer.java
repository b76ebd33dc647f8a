/*
 * Plays one track at a time through the external PlayerManager while managing audio focus, audio
 * mode and speakerphone, all held in static state shared with subclasses. startPlayback saves the
 * device settings, takes transient focus, stops any previous track and registers one
 * PlaybackCallback. Completion, error and refusal each forward to that callback, release focus,
 * restore the saved settings and clear it. play posts work to the audio handler thread, and stop
 * acts directly only when it is already on that thread.
 */
package me.jaldavan.service.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.allaren.sound.player.PlayConfig;

import me.jaldavan.App;

public class AudioPlayer extends AudioWorker {

  public interface PlaybackCallback extends MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    void onStart();

    void onStop();
  }

  /**
   * The callback of the current playback; it is set after the previous track is stopped and nulled
   * when that playback finishes, fails, is refused or is stopped.
   */
  private static PlaybackCallback completionListener;

  /**
   * Last speaker choice; VoiceMessagePlayer reads it for its follow-up chime.
   */
  protected static boolean speakerEnabled;

  protected static int savedAudioMode;

  protected static boolean savedSpeakerOn;

  protected static AudioManager audioManager;

  static {
    audioManager = (AudioManager) App.appContext.getSystemService(Context.AUDIO_SERVICE);
  }

  /**
   * The same listener instance must be passed to request and to abandon, since AudioManager
   * matches focus requests by listener.
   */
  private static AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> handleFocusChange(focusChange);

  /**
   * Any kind of focus loss, including duckable loss, stops playback; focus gains are ignored.
   */
  private static void handleFocusChange(int focusChange) {
    switch (focusChange) {
      case AudioManager.AUDIOFOCUS_LOSS:
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        stop();
        break;
      default:
        // no-op
    }
  }

  private static void finishPlayback(MediaPlayer mp) {
    if (completionListener != null) {
      completionListener.onCompletion(mp);
    }

    audioManager.abandonAudioFocus(focusListener);
    audioManager.setMode(savedAudioMode);
    audioManager.setSpeakerphoneOn(savedSpeakerOn);

    completionListener = null;
  }

  public static void play(PlayConfig config, boolean speakerOn, PlaybackCallback completionListener) {
    handler.post(() -> startOnHandler(config, speakerOn, completionListener));
  }

  /**
   * Ignored when nothing is playing or a wired headset is plugged in; otherwise it switches the
   * route and records the choice.
   */
  public static void setSpeakerOn(boolean on) {
    if (!isPlaying() || isHeadsetPlugged()) {
      return;
    }

    audioManager.setSpeakerphoneOn(speakerEnabled = on);
  }

  public static boolean isHeadsetPlugged() {
    return audioManager.isWiredHeadsetOn();
  }

  private static boolean onPlaybackError(MediaPlayer mp, int what, int extra) {
    if (completionListener != null) {
      completionListener.onError(mp, what, extra);
    }

    audioManager.abandonAudioFocus(focusListener);
    audioManager.setMode(savedAudioMode);
    audioManager.setSpeakerphoneOn(savedSpeakerOn);

    completionListener = null;
    return false;
  }

  public static void startPlayback(PlayConfig config, boolean speakerOn, PlaybackCallback completionListener) {

    // A wired headset overrides a speaker request, so speakerOn=true with a headset plugged in
    // plays through the headset.
    if (speakerOn && isHeadsetPlugged()) {
      speakerOn = false;
    }

    // Settings are saved only when idle, so a track started over another one restores the settings
    // from before the first track.
    if (!isPlaying()) {
      savedAudioMode = audioManager.getMode();
      savedSpeakerOn = audioManager.isSpeakerphoneOn();
    }
    audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    speakerEnabled = speakerOn;
    audioManager.setMode(AudioManager.MODE_NORMAL);
    audioManager.setSpeakerphoneOn(speakerOn);

    // The old callback gets onStop here; if the new callback were assigned before this line,
    // stop() would send it onStop and null it.
    stop();

    AudioPlayer.completionListener = completionListener;

    if (!com.allaren.sound.player.PlayerManager.getInstance()
        .play(config, player -> finishPlayback(player), (mp, what, extra) -> onPlaybackError(mp, what, extra))) {
      // When the play call is refused, the callback gets onError with a null player and -1 codes.
      // The saved audio mode and speaker state are restored on this path.
      if (AudioPlayer.completionListener != null) {
        AudioPlayer.completionListener.onError(null, -1, -1);
      }
      audioManager.abandonAudioFocus(focusListener);
      audioManager.setMode(savedAudioMode);
      audioManager.setSpeakerphoneOn(savedSpeakerOn);
      AudioPlayer.completionListener = null;
    } else if (AudioPlayer.completionListener != null) {
      AudioPlayer.completionListener.onStart();
    }
  }

  public static boolean isPlaying() {
    return com.allaren.sound.player.PlayerManager.getInstance().isPlaying();
  }

  public static int getCurrentPosition() {
    return com.allaren.sound.player.PlayerManager.getInstance().getCurrentPosition();
  }

  private static void startOnHandler(PlayConfig config, boolean speakerOn, PlaybackCallback completionListener) {
    startPlayback(config, speakerOn, completionListener);

  }

  public static int getDuration() {
    return com.allaren.sound.player.PlayerManager.getInstance().getDuration();
  }

  /**
   * The current callback hears onStop on the caller's thread before the player stops. On the audio
   * thread the manager stops at once without restoring settings; from other threads the stop is
   * posted.
   */
  public static void stop() {
    if (completionListener != null) {
      completionListener.onStop();
    }

    if (Looper.myLooper() == handler.getLooper()) {
      completionListener = null;
      com.allaren.sound.player.PlayerManager.getInstance().stop();
    } else {
      stopAsync();
    }
  }

  /**
   * Clears the callback immediately but posts the stop only if something is playing at call time.
   */
  protected static void stopAsync() {
    completionListener = null;

    if (isPlaying()) {
      handler.post(() -> stopPlayer());
    }
  }

  /**
   * Settings are restored only if playback is still running when this task executes; the manager
   * is stopped either way.
   */
  private static void stopPlayer() {
    if (isPlaying()) {
      audioManager.abandonAudioFocus(focusListener);
      audioManager.setMode(savedAudioMode);
      audioManager.setSpeakerphoneOn(savedSpeakerOn);
    }
    com.allaren.sound.player.PlayerManager.getInstance().stop();
  }
}
