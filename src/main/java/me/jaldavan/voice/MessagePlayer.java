/*
 * Plays one voice message at a time through a single shared MediaPlayer on the voice-call stream,
 * and reports start, stop and completion to a caller-supplied listener. play stops any current
 * playback, stores the message and listener in static fields, saves the audio mode and
 * speakerphone state, requests transient audio focus and switches to communication mode before it
 * starts. On completion the saved audio state is restored and the player stopped. About 300 ms
 * later the completion cue plays, and when the cue ends the listener's onCompletion runs. A call
 * to stop, a loss of audio focus or a failure during setup reports onStop instead.
 */
package me.jaldavan.voice;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Handler;

import me.jaldavan.App;
import me.jaldavan.entity.message.VoiceMessage;

public class MessagePlayer {
	public static interface PlayerListener {
		public void onStart(VoiceMessage message);

		public void onStop(VoiceMessage message);

		public void onCompletion(VoiceMessage message);
	}

	/**
	 * Audio state captured in play and restored on completion, on error, on a setup failure and in
	 * stop.
	 */
	static int audioMode;
	static boolean isSpeakerphoneOn;
	static AudioManager audioManager = ((AudioManager) App.appContext.getSystemService(Context.AUDIO_SERVICE));
	/**
	 * The speaker choice is kept so that the completion cue uses the same output and
	 * setSpeakerphoneOn can change it mid-play.
	 */
	static boolean isSpeakerMode;
	static AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			// Any kind of focus loss stops playback, and regaining focus does not resume it.
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				stop();
				break;
			}
		}
	};
	private static MediaPlayer player;
	private static PlayerListener listener;
	private static VoiceMessage message;

	public static void play(VoiceMessage message, boolean isSpeakerMode, PlayerListener listener) {
		if (player == null) {
			player = new MediaPlayer();
		}
		// stop runs before the fields are replaced, so the previous listener gets onStop for the
		// previous message.
		stop();
		MessagePlayer.message = message;
		MessagePlayer.listener = listener;
		String path = message.getFilePath();
		try {
			audioMode = audioManager.getMode();
			isSpeakerphoneOn = audioManager.isSpeakerphoneOn();
			audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_VOICE_CALL,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			MessagePlayer.isSpeakerMode = isSpeakerMode;
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			audioManager.setSpeakerphoneOn(isSpeakerMode);
			player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			player.setDataSource(path);
			player.prepare();
			player.start();
			if (MessagePlayer.listener != null && MessagePlayer.message != null) {
				MessagePlayer.listener.onStart(message);
			}
			player.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					audioManager.abandonAudioFocus(audioFocusChangeListener);
					audioManager.setMode(audioMode);
					audioManager.setSpeakerphoneOn(isSpeakerphoneOn);
					// stopPlayer is used rather than stop, so normal completion does not report
					// onStop, and the audio state is already restored above.
					MessagePlayer.stopPlayer();
					// The Handler posts to the looper of the thread running this completion
					// callback.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							CueTonePlayer.play( CueTone.VOICE_PLAY_COMPLETED,MessagePlayer.isSpeakerMode,new CueTonePlayer.onCompletionListener() {
								public void onCompletion() {
									// The fields are read when the cue ends, so if another message
									// started in the meantime, its listener and message are the
									// ones reported.
									if (MessagePlayer.listener != null && MessagePlayer.message != null) {
										MessagePlayer.listener.onCompletion(MessagePlayer.message);
									}
								}
							});
						}

					}, 300L);
				}
			});
			player.setOnErrorListener(new OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					audioManager.abandonAudioFocus(audioFocusChangeListener);
					audioManager.setMode(audioMode);
					audioManager.setSpeakerphoneOn(isSpeakerphoneOn);
					// Returning false makes MediaPlayer call the completion listener as well, so
					// the cue and onCompletion still follow an error.
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// Reset leaves the shared player idle so the next play can set a new data source.
			player.reset();
			audioManager.abandonAudioFocus(audioFocusChangeListener);
			audioManager.setMode(audioMode);
			audioManager.setSpeakerphoneOn(isSpeakerphoneOn);
			if (MessagePlayer.listener != null && MessagePlayer.message != null) {
				MessagePlayer.listener.onStop(MessagePlayer.message);
			}
		}
	}

	public static void setSpeakerphoneOn(boolean on) {
		// Only takes effect while playing; otherwise the next play applies its own speaker
		// setting.
		if (isPlaying()) {
			isSpeakerMode = on;
			audioManager.setSpeakerphoneOn(on);
		}
	}

	private static void stopPlayer() {
		if (player != null) {
			player.stop();
			player.reset();
		}
	}

	public static boolean isPlaying(VoiceMessage message) {
		// The stored message is not cleared on stop, so the isPlaying check is what tells a
		// finished message from a playing one.
		return isPlaying() && message != null && message.equals(MessagePlayer.message);
	}

	public static boolean isPlaying() {
		if (player == null) {
			return false;
		} else {
			return player.isPlaying();
		}
	}

	public static void stop() {
		// onStop is reported even when nothing is playing, including at the start of every play
		// once a listener and message are stored.
		if (listener != null && message != null) {
			listener.onStop(message);
		}
		if (isPlaying()) {
			audioManager.abandonAudioFocus(audioFocusChangeListener);
			audioManager.setMode(audioMode);
			audioManager.setSpeakerphoneOn(isSpeakerphoneOn);
			stopPlayer();
		}
	}

}
