package com.duanqu.qupai.model2;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * Stands in for the Qupai SDK's project track: the clips recorded in order, with one volume.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Track2 {

    @JsonProperty
    public String id;

    @JsonProperty
    private ArrayList<MediaSource> clips = new ArrayList<MediaSource>();

    @JsonProperty
    private float volume = 1f;

    public Track2() {
    }

    public Track2(String id) {
        this.id = id;
    }

    public void addClip(MediaSource clip) {
        clips.add(clip);
    }

    public MediaSource getClip(int index) {
        return clips.get(index);
    }

    public int getClipCount() {
        return clips.size();
    }

    public boolean isEmpty() {
        return clips.isEmpty();
    }

    /**
     * The removed clip, or null when the track is empty.
     */
    public MediaSource removeLastClip() {
        return clips.isEmpty() ? null : clips.remove(clips.size() - 1);
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }
}
