/*
 * Plays short cue sounds from the app assets on the voice-call stream, with one cached MediaPlayer
 * per tone. play gets a player that getPlayer has reset and loaded with the asset, saves the
 * current audio mode and speakerphone state in shared static fields, then switches to
 * communication mode with the requested speaker setting and starts playback. On completion or
 * error the saved state is restored and the optional listener is called.
 */
package me.jaldavan.voice;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;

import java.util.HashMap;

import me.jaldavan.App;

public class CueTonePlayer {

	/**
	 * Each tone's player is created on first use and then reused for every later play of that
	 * tone.
	 */
	private static HashMap<CueTone, MediaPlayer> players = new HashMap<CueTone, MediaPlayer>();

	public static interface onCompletionListener {
		public void onCompletion();
	}
	/**
	 * Audio state captured before play changes it, so the completion and error handlers can
	 * restore it.
	 */
	static int audioMode;
	static boolean isSpeakerphoneOn;
	static AudioManager audioManager = ((AudioManager) App.appContext.getSystemService(Context.AUDIO_SERVICE));

	public static void play(CueTone cueTone,boolean isSpeakerMode) {
		play(cueTone, isSpeakerMode,null);
	}

	public static void play(CueTone cueTone, boolean isSpeakerMode, final onCompletionListener listener) {
		try {
			final MediaPlayer player = getPlayer(cueTone);
			if (player.isPlaying()) {
				player.stop();
				player.reset();
			}
			// The state is saved before the mode and speaker are changed, because the saved values
			// are what the handlers restore.
			audioMode = audioManager.getMode();
			isSpeakerphoneOn = audioManager.isSpeakerphoneOn();
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			audioManager.setSpeakerphoneOn(isSpeakerMode);

			player.prepare();
			player.start();
			player.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					audioManager.setMode(audioMode);
					audioManager.setSpeakerphoneOn(isSpeakerphoneOn);
					// Stop and reset return the player to idle, so the next getPlayer call can set
					// its data source again.
					mp.stop();
					mp.reset();
					if (listener != null) {
						listener.onCompletion();
					}
				}
			});
			player.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					audioManager.setMode(audioMode);
					audioManager.setSpeakerphoneOn(isSpeakerphoneOn);
					if (listener != null) {
						listener.onCompletion();
					}
					// Returning true keeps MediaPlayer from also calling the completion listener, so
					// the listener is told once.
					return true;
				}
			});
		} catch (Exception e) {
			// A failure here is only logged, and the listener is not called.
			e.printStackTrace();
		}
	}

	/**
	 * The player is opened from the asset with the offset and length because assets are packed
	 * inside the APK.
	 */
	private static MediaPlayer getPlayer(CueTone cueTone) {
		MediaPlayer player = players.get(cueTone);
		try {
			// An existing player is reset first, because a data source can be set only while the
			// player is idle.
			if (player == null) {
				player = new MediaPlayer();
				players.put(cueTone, player);
			} else {
				player.reset();
			}
			AssetFileDescriptor assetFileDescriptor = App.appContext.getAssets().openFd(cueTone.value);
			try {
				player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(),
						assetFileDescriptor.getLength());
			} finally {
				assetFileDescriptor.close();
			}
		} catch (Exception e) {
			// Even when loading fails, the cached player is still returned, without a data source.
			e.printStackTrace();
		}
		return player;
	}

}
