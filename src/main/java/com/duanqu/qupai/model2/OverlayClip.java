/*
 * Models one overlay placed on a video, identified by a uri or by text. It extends TextElement
 * with placement matrices, start and end times, and tracking flags, all mapped to JSON through
 * @JsonProperty only. Jackson builds instances through the annotated constructor and then fills in
 * the remaining annotated fields.
 */
package com.duanqu.qupai.model2;

import android.graphics.Matrix;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OverlayClip extends TextElement {

	@JsonProperty
	public int faceId;

	//是否是字幕
	@JsonProperty
	public boolean isTextOnly;

	@JsonProperty(value = "uri")
	public String uri;

	/**
	 * This and the other Matrix fields are written and read by the Matrix handlers that
	 * JacksonMapper registers.
	 */
	@JsonProperty
	public Matrix transform;

	@JsonProperty
	public long start;

	@JsonProperty
	public long end;

	@JsonProperty
	public boolean mirror;

	//跟踪映射,拖动
	@JsonProperty
	public boolean isTrack;

	@JsonProperty
	public long id;

	@JsonProperty
	public float showDotteWhenArrivedMin;

	@JsonProperty
	public long timeStamp;

	//拖动变换
	@JsonProperty
	public Matrix dragTransform;

	//跟随手指变化
	@JsonProperty
	public Matrix transformFromFinger;

	//踪迹map
	@JsonProperty
	public Matrix dotteMatrix;

	/**
	 * As the only constructor, its parameter names are what Jackson binds when it creates a clip;
	 * text, textColor and fontId go into inherited fields. transform is stored as the passed
	 * instance, not a copy, and textAlignment is set to 1 here instead of being taken from a
	 * parameter.
	 */
	public OverlayClip(@JsonProperty(value = "uri") String uri, @JsonProperty(value = "transform") Matrix transform, @JsonProperty(value = "text") String text,
					   @JsonProperty(value = "textColor") int textColor, @JsonProperty(value = "start")long start, @JsonProperty(value = "end") long end, @JsonProperty(value = "fontId") long fontId, @JsonProperty(value = "faceId") int faceId, @JsonProperty(value = "isTextOnly") boolean isTextOnly, @JsonProperty(value = "mirror") boolean mirror) {
		this.uri = uri;
		this.transform = transform;
		this.start = start;
		this.end = end;
		this.text = text;
		this.textColor = textColor;
		this.mirror = mirror;

		this.isTextOnly = isTextOnly;
		this.fontId = fontId;
		this.faceId = faceId;
		this.textAlignment = 1;
	}
}
