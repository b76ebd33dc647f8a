/*
 * Message subclass of type 7 whose whole payload is one text string. The text goes into JSON
 * through getContent under the key 'text', comes back through setContent, and is parcelled after
 * the fields written by Message. getSummary wraps it in brackets, e.g. 'Hello' becomes '[Hello]'.
 */
package me.jaldavan.entity.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

public class TipMessage extends Message {

    public TipMessage() {
        super();
        this.type = 7;
    }

    @Override
    @JSONField(serialize = false)
    public String getSummary() {
        return "[" + text + "]";
    }

    private String text;

    @Override
    public JSONObject getContent() {
        JSONObject subJson = new JSONObject();
        subJson.put("text", text);
        return subJson;
    }

    @Override
    public void setContent(JSONObject json) {
        if (json != null) {
            // A null json leaves text as it was; a json without 'text' sets it to null.
            text = json.getString("text");
        }
    }

    public TipMessage(Parcel in) {
        super(in);
        // Reads text after Message's own fields, matching the order in writeToParcel.
        this.text = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.text);
    }

    /**
     * Kept out of fastjson output like getSummary, so this getter adds no top-level property.
     */
    @JSONField(serialize = false)
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public static final Parcelable.Creator<TipMessage> CREATOR = new Parcelable.Creator<TipMessage>() {
        @Override
        public TipMessage[] newArray(int size) {
            return new TipMessage[size];
        }

        @Override
        public TipMessage createFromParcel(Parcel in) {
            return new TipMessage(in);
        }
    };

}
