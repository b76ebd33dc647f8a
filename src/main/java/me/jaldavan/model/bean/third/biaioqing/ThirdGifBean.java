/*
 * Holds one GIF result: a thumbnail URL, a main URL and pixel width and height, with JSON mapping
 * through fastjson annotations and a Parcel form for passing between Android components. Identity
 * rests on the main URL alone, so two beans with different thumbnails or sizes but the same main
 * compare equal and hash alike.
 */
package me.jaldavan.model.bean.third.biaioqing;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

public class ThirdGifBean implements Parcelable {

    public static final Parcelable.Creator<ThirdGifBean> CREATOR = new Parcelable.Creator<ThirdGifBean>() {
        @Override
        public ThirdGifBean createFromParcel(Parcel source) {
            return new ThirdGifBean(source);
        }

        @Override
        public ThirdGifBean[] newArray(int size) {
            return new ThirdGifBean[size];
        }
    };
    private String gifThumb;
    private String main;
    private int width;
    private int height;

    public ThirdGifBean() {
    }

    /**
     * Field order here must match writeToParcel; subclasses call this first and read their own
     * fields after it.
     */
    protected ThirdGifBean(Parcel in) {
        this.gifThumb = in.readString();
        this.main = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Because runtime classes are compared, a ThirdEmojiBean never equals a ThirdGifBean even
        // when both have the same main URL.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        ThirdGifBean that = (ThirdGifBean) obj;

        if (main != null) {
            return main.equals(that.main);
        } else {
            return that.main == null;
        }
    }

    /**
     * Getter and setter both map the gif_thumb JSON key to this property.
     */
    @JSONField(name = "gif_thumb")
    public String getGifThumb() {
        return this.gifThumb;
    }

    public int getHeight() {
        return this.height;
    }

    public String getMain() {
        return this.main;
    }

    public int getWidth() {
        return this.width;
    }

    /**
     * Hashes only main, matching equals; a null main hashes to 0.
     */
    @Override
    public int hashCode() {
        return main != null ? main.hashCode() : 0;
    }

    @JSONField(name = "gif_thumb")
    public void setGifThumb(String gifThumb) {
        this.gifThumb = gifThumb;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setMain(String main) {
        this.main = main;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.gifThumb);
        dest.writeString(this.main);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
    }
}
