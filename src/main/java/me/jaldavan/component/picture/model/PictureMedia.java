/*
 * Represents one picked image or video: its source path, optional crop and compress paths, a
 * modification time, a duration and a selection number. It is passed between screens as a
 * Parcelable. Identity rests on the source path alone, shared by equals and hashCode, so list
 * lookups and removals match by path.
 */
package me.jaldavan.component.picture.model;

import android.os.Parcel;
import android.os.Parcelable;

import me.jaldavan.util.CalendarUtils;

/**
 * 选择器里的一张图片或一段视频：原路径、裁剪后和压缩后的路径、选中序号。
 * 类型 1 为图片，2 为视频；两个媒体按原路径判断是否相同
 */
public class PictureMedia implements Parcelable, IPicture {

    private String path;
    private String cutPath;
    private String compressPath;
    private long lastUpdateAt;
    private long duration;
    private int type = 1;
    private int num;
    /**
     * 在网格里的位置，只在界面内使用，不写入 Parcel
     */
    public int position;

    public PictureMedia(String path, int type) {
        // Stamps the current time as lastUpdateAt and sets the duration to 0.
        this(path, System.currentTimeMillis(), 0, type);
    }

    public PictureMedia(String path, long lastUpdateAt, long duration, int type) {
        this.path = path;
        this.lastUpdateAt = lastUpdateAt;
        this.duration = duration;
        this.type = type;
    }

    /**
     * Fields are read in the exact order writeToParcel writes them; position is not in the Parcel
     * and stays 0.
     */
    protected PictureMedia(Parcel in) {
        path = in.readString();
        cutPath = in.readString();
        compressPath = in.readString();
        lastUpdateAt = in.readLong();
        duration = in.readLong();
        type = in.readInt();
        num = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(cutPath);
        dest.writeString(compressPath);
        dest.writeLong(lastUpdateAt);
        dest.writeLong(duration);
        dest.writeInt(type);
        dest.writeInt(num);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PictureMedia> CREATOR = new Creator<PictureMedia>() {
        @Override
        public PictureMedia createFromParcel(Parcel in) {
            return new PictureMedia(in);
        }

        @Override
        public PictureMedia[] newArray(int size) {
            return new PictureMedia[size];
        }
    };

    public String getPath() {
        return path;
    }

    public String getCutPath() {
        return cutPath;
    }

    public void setCutPath(String cutPath) {
        this.cutPath = cutPath;
    }

    /**
     * 没有压缩结果时，依次用裁剪后的路径和原路径
     */
    public String getCompressPath() {
        // Example: with no compressPath but a cutPath, the cut file is returned; with neither, or
        // with both as empty strings, the source path is returned.
        if (compressPath != null && compressPath.length() > 0) return compressPath;
        if (cutPath != null && cutPath.length() > 0) return cutPath;
        return path;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }

    public long getLastUpdateAt() {
        return lastUpdateAt;
    }

    @Override
    public long getLastUpdateAtDay() {
        return CalendarUtils.getDayStart(lastUpdateAt).getTime();
    }

    public long getDuration() {
        return duration;
    }

    public int getType() {
        return type;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    @Override
    public boolean equals(Object o) {
        // A null path never matches anything, not even the same object, so such media cannot be
        // found in lists through equals.
        return o instanceof PictureMedia && path != null && path.equals(((PictureMedia) o).path);
    }

    @Override
    public int hashCode() {
        // Equal paths give the same hash, which keeps hash-based collections consistent with
        // equals.
        return path == null ? 0 : path.hashCode();
    }
}
