/*
 * A chat message carrying a gift. The gift object is converted to and from the JSON content that
 * the Message base class works with, and it is parceled after the base fields. A load progress
 * value is kept alongside it but is not written to the Parcel.
 */
package me.jaldavan.model.bean.message;

import android.os.Parcel;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import me.jaldavan.model.bean.GiftBean;

/**
 * 礼物消息
 */

public class GiftMessage extends Message {

    public static final Creator<GiftMessage> CREATOR = new Creator<GiftMessage>() {
        @Override
        public GiftMessage createFromParcel(Parcel in) {
            return new GiftMessage(in);
        }

        @Override
        public GiftMessage[] newArray(int size) {
            return new GiftMessage[size];
        }
    };
    private GiftBean giftBean;
    /**
     * Starts at -1, and an instance rebuilt from a Parcel also starts at -1 because this field is
     * not parceled.
     */
    private int loadProgress = -1;

    public GiftMessage() {
        type = 4;
    }

    protected GiftMessage(Parcel in) {
        super(in);
        giftBean = in.readParcelable(GiftBean.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public JSONObject getContent() {
        // With no gift set, an empty JSON object is returned rather than null, so callers can
        // always add to or read the result.
        return giftBean != null ? giftBean.getGifJSON() : new JSONObject();
    }

    public GiftBean getGiftBean() {
        return giftBean;
    }

    public int getLoadProgress() {
        return loadProgress;
    }

    @Override
    @JSONField(serialize = false)
    public String getSummary() {
        return "[礼物]";
    }

    @Override
    public void setContent(JSONObject jsonObject) {
        // The gift is created on first use so content can be applied to a fresh message; the JSON
        // is passed to setGift unchanged, even when null.
        if (giftBean == null) {
            giftBean = new GiftBean();
        }
        giftBean.setGift(jsonObject);
    }

    public GiftMessage setLoadProgress(int loadProgress) {
        this.loadProgress = loadProgress;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(giftBean, flags);
    }
}
