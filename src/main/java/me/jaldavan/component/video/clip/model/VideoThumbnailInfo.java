/*
 * One strip slot: its list position, the saved thumbnail file path and the frame's time in
 * milliseconds.
 */
package me.jaldavan.component.video.clip.model;

import java.io.Serializable;

public class VideoThumbnailInfo implements Serializable {

    public int index;
    public String path;
    public long timeMs;

    @Override
    public String toString() {
        return "VideoThumbnailInfo{" +
                "path='" + path + '\'' +
                ", time='" + timeMs + '\'' +
                '}';
    }
}
