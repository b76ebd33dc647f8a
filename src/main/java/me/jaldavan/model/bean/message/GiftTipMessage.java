/*
 * A tip message reporting how many gifts were received. It extends the base tip content with a
 * count, restores that count from JSON or a Parcel, and formats it into the display text.
 */
package me.jaldavan.model.bean.message;

import android.os.Parcel;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.Locale;

/**
 * 礼物Tip消息
 */

public class GiftTipMessage extends TipMessage {

    public static final Creator<GiftTipMessage> CREATOR = new Creator<GiftTipMessage>() {
        @Override
        public GiftTipMessage createFromParcel(Parcel in) {
            return new GiftTipMessage(in);
        }

        @Override
        public GiftTipMessage[] newArray(int size) {
            return new GiftTipMessage[size];
        }
    };
    private int count;

    public GiftTipMessage() {
        type = 1001;
    }

    protected GiftTipMessage(Parcel in) {
        super(in);
        count = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public JSONObject getContent() {
        // Adds count to the object built by TipMessage, so all the base keys stay and only count
        // is appended.
        JSONObject object = super.getContent();
        object.put("count", count);
        return object;
    }

    public int getCount() {
        return count;
    }

    @Override
    @JSONField(serialize = false)
    public String getSummary() {
        return "[礼物]";
    }

    @Override
    public String getText() {
        // Formats with the default locale, so a count of 3 yields 收到了对方3件礼物.
        return String.format(Locale.getDefault(), "收到了对方%d件礼物", count);
    }

    @Override
    public void setContent(JSONObject object) {
        super.setContent(object);
        // A null object keeps the current count; a missing key reads as 0 through getIntValue.
        if (object != null)
            count = object.getIntValue("count");
    }

    public GiftTipMessage setCount(int count) {
        this.count = count;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(count);
    }
}
