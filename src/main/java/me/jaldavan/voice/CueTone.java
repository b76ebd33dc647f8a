/*
 * Names the two cue sounds, each tied to its asset file path.
 */
package me.jaldavan.voice;

public enum CueTone {
	AFTER_UPLOAD_VOICE("audio/after_upload_voice.mp3"),VOICE_PLAY_COMPLETED("audio/voice_play_completed.mp3");
	String value;
	private CueTone(String value) {
		this.value = value;
	}
}
