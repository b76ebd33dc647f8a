/*
 * Extends the GIF bean with a text string and an animation flag, and keeps one Parcel layout by
 * writing and reading the parent's fields first, then its own two.
 */
package me.jaldavan.model.bean.third.biaioqing;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

@Deprecated
public class ThirdEmojiBean extends ThirdGifBean implements Parcelable {

    /**
     * Shadows the parent's CREATOR so a parcelled emoji is rebuilt as ThirdEmojiBean instead of as
     * a plain GIF bean.
     */
    public static final Creator<ThirdEmojiBean> CREATOR = new Creator<ThirdEmojiBean>() {
        @Override
        public ThirdEmojiBean createFromParcel(Parcel source) {
            return new ThirdEmojiBean(source);
        }

        @Override
        public ThirdEmojiBean[] newArray(int size) {
            return new ThirdEmojiBean[size];
        }
    };

    private String text;
    /**
     * Holds "1" until JSON parsing or the setter supplies another value.
     */
    private String isAnimated = "1";

    public ThirdEmojiBean() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: the parent's fields, then text, then
     * isAnimated.
     */
    protected ThirdEmojiBean(Parcel in) {
        super(in);
        this.text = in.readString();
        this.isAnimated = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Getter and setter both map the is_animated JSON key, so writing and parsing use the same
     * name.
     */
    @JSONField(name = "is_animated")
    public String getIsAnimated() {
        return this.isAnimated;
    }

    public String getText() {
        return this.text;
    }

    @JSONField(name = "is_animated")
    public void setIsAnimated(String isAnimated) {
        this.isAnimated = isAnimated;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.text);
        dest.writeString(this.isAnimated);
    }
}
