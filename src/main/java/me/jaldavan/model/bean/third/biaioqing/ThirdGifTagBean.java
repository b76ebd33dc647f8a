/*
 * Describes a GIF tag as text with a cover image, size and an fs value, and supplies an ID through
 * ModelId. Equality and hashing use text and cover together, and the ID is derived lazily from
 * those same two strings when none is stored.
 */
package me.jaldavan.model.bean.third.biaioqing;

import android.os.Parcel;
import android.os.Parcelable;

import me.jaldavan.model.bean.protocol.ModelId;

public class ThirdGifTagBean implements Parcelable, ModelId {

    public static final Parcelable.Creator<ThirdGifTagBean> CREATOR = new Parcelable.Creator<ThirdGifTagBean>() {
        @Override
        public ThirdGifTagBean createFromParcel(Parcel source) {
            return new ThirdGifTagBean(source);
        }

        @Override
        public ThirdGifTagBean[] newArray(int size) {
            return new ThirdGifTagBean[size];
        }
    };
    private String text;
    private String cover;
    private int width;
    private int height;
    private int fs;
    /**
     * Zero means not yet derived; getObjectId fills it on first call.
     */
    private long objectId;

    public ThirdGifTagBean() {
    }

    /**
     * Reads text, width, height, fs, cover, objectId, which is not declaration order but is the
     * exact order writeToParcel uses.
     */
    protected ThirdGifTagBean(Parcel in) {
        this.text = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.fs = in.readInt();
        this.cover = in.readString();
        this.objectId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ThirdGifTagBean that = (ThirdGifTagBean) o;

        //noinspection SimplifiableIfStatement
        if (text != null ? !text.equals(that.text) : that.text != null) {
            return false;
        }

        if (cover != null) {
            return cover.equals(that.cover);
        } else {
            return that.cover == null;
        }
    }

    public String getCover() {
        return this.cover;
    }

    public int getFs() {
        return this.fs;
    }

    public int getHeight() {
        return this.height;
    }

    @Override
    public long getObjectId() {
        // For cover "a" and text "b" the int sum 97 + 98 = 195 is widened to a long and cached.
        // The addition is done in int, so large sums wrap before widening; a sum of exactly 0 is
        // recomputed on every call, and with either string null the stored value is returned.
        if (objectId == 0L && cover != null && text != null) {
            objectId = cover.hashCode() + text.hashCode();
        }
        return objectId;
    }

    public String getText() {
        return this.text;
    }

    public int getWidth() {
        return this.width;
    }

    /**
     * Computes 31 * hash(text) + hash(cover), with null counting as 0, consistent with equals on
     * the same two fields.
     */
    @Override
    public int hashCode() {
        int result = text != null ? text.hashCode() : 0;
        result = 31 * result + (cover != null ? cover.hashCode() : 0);
        return result;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setFs(int fs) {
        this.fs = fs;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.text);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.fs);
        dest.writeString(this.cover);
        // Sends the ID as currently stored, so a bean whose ID was never requested sends 0 and the
        // receiver derives it again on demand.
        dest.writeLong(this.objectId);
    }
}
