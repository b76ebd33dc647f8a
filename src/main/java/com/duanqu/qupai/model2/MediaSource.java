/*
 * Describes one captured or imported media item as a JSON-mapped model: its type, size, path,
 * duration, display matrix and optional skin beautifier. Auto-detection is off, so only members
 * marked @JsonProperty are read or written, and the runtime state and deprecated getters stay out
 * of the JSON. Duration is held in nanoseconds.
 */
package com.duanqu.qupai.model2;

import android.graphics.Matrix;

import com.duanqu.qupai.stage.watermark.SkinBeautifier;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.net.MediaType;

import java.io.File;
import java.util.concurrent.TimeUnit;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MediaSource {

	public enum State {
		CAPTURING, READY, COMPLETED, SELECTED
	}


	@JsonProperty
	public MediaType mediaType = MediaType.ANY_VIDEO_TYPE;

	@JsonProperty
	public int width = 480;
	@JsonProperty
	public int height = 480;

	@JsonProperty(value = "src")
	public String src;

	@JsonProperty(value = "skinBeautifier")
	public SkinBeautifier skinBeautifier;

	private long _DurationNano;
	
	/**
	 * Not annotated, so it is never serialized; a deserialized source starts as READY.
	 */
	private transient State _State = State.READY;

	/**
	 * Owned by this object: the setter copies values into it, but getDisplayMatrix() returns this
	 * same instance, so a caller changing the result changes the source.
	 */
	private final Matrix _DisplayMatrix = new Matrix();

	@JsonProperty("displayMatrix")
	public void setDisplayMatrix(Matrix matrix) {
		_DisplayMatrix.set(matrix);
	}

	@JsonProperty("displayMatrix")
	public Matrix getDisplayMatrix() {
		return _DisplayMatrix;
	}

	/**
	 * Copies the display matrix into the given matrix.
	 */
	public void getDisplayMatrix(Matrix to) {
		to.set(_DisplayMatrix);
	}

	/**
	 * Accepts the millisecond "duration" key on read only; for example, 1500 becomes 1,500,000,000
	 * ns. Output uses "durationNano".
	 */
	@Deprecated
	@JsonProperty(value = "duration")
	public void setDurationMilli(long duration) {
		_DurationNano = TimeUnit.MILLISECONDS.toNanos(duration);
	}

	@Deprecated
	@JsonIgnore
	public long getDurationMilli() {
		return TimeUnit.NANOSECONDS.toMillis(_DurationNano);
	}

	@JsonProperty("durationNano")
	public void setDurationNano(long aDurationNano) {
		_DurationNano = aDurationNano;
	}

	@JsonProperty("durationNano")
	public long getDurationNano() {
		return _DurationNano;
	}

	@Deprecated
	public boolean getMirrored() {
		return false;
	}
	
	@Deprecated
	public int getRotation() {
		return 0;
	}

	public State getState() {
		return _State;
	}

	@Override
	public String toString() {
		return "[videoFile:" + src + ", durationNano:" + _DurationNano + "]";
	}

	public void setState(State state) {
		_State = state;
	}

	public boolean isVideo() {
		return mediaType.is(MediaType.ANY_VIDEO_TYPE);
	}

	public boolean isImage() {
		return mediaType.is(MediaType.ANY_IMAGE_TYPE);
	}

	/**
	 * A missing file fails any source; only videos also need a positive duration, so an image with
	 * zero duration passes.
	 */
	public boolean validate(){
		File f = new File(src);
		if(!f.exists()){
			return false;
		}
		if (isVideo()) {
			if (_DurationNano <= 0) {
				return false;
			}
		}
		return true;
	}
}
