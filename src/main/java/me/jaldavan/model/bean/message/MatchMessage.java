/*
 * A matching tip message that adds one boolean flag to the tip content under the key
 * isBothGoodImpress. It picks its display text from that flag and keeps the flag across JSON and
 * Parcel round trips.
 */
package me.jaldavan.model.bean.message;

import android.os.Parcel;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * Tip消息(配对类）
 */
public class MatchMessage extends TipMessage {

    public static final Creator<MatchMessage> CREATOR = new Creator<MatchMessage>() {
        @Override
        public MatchMessage createFromParcel(Parcel in) {
            return new MatchMessage(in);
        }

        @Override
        public MatchMessage[] newArray(int size) {
            return new MatchMessage[size];
        }
    };
    /**
     * Package-private flag whose JSON key is isBothGoodImpress, not its field name; getContent and
     * setContent must keep using the same key.
     */
    boolean isGoodImpress;

    public MatchMessage() {
        type = 101;
    }

    protected MatchMessage(Parcel in) {
        super(in);
        // The flag travels as one byte, and any non-zero value reads as true, matching the 1 or 0
        // written in writeToParcel.
        isGoodImpress = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public JSONObject getContent() {
        JSONObject object = super.getContent();
        object.put("isBothGoodImpress", isGoodImpress);
        return object;
    }

    @Override
    @JSONField(serialize = false)
    public String getSummary() {
        return "有缘人对你有好感";
    }

    @Override
    public String getText() {
        // Picks one of two fixed texts by the flag, while the summary stays the same either way.
        return isGoodImpress ? "对方已经对你有好感" : "对方对你有好感";
    }

    public boolean isGoodImpress() {
        return isGoodImpress;
    }

    @Override
    public void setContent(JSONObject object) {
        super.setContent(object);
        if (object != null) {
            // getBooleanValue yields false when the key is missing, and a null object leaves the
            // flag as it was.
            isGoodImpress = object.getBooleanValue("isBothGoodImpress");
        }
    }

    public void setGoodImpress(boolean goodImpress) {
        isGoodImpress = goodImpress;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (isGoodImpress ? 1 : 0));
    }


}
