/*
 * Tip message holding a single text that travels in the JSON content under the key "text" and is
 * parcelled after the base fields.
 */
package me.jaldavan.model.bean.message;

import android.os.Parcel;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

public class TipMessage extends Message {

    private String text;

    public TipMessage() {
        super();
        this.type = Message.MESSAGE_TYPE_TIP;
    }

    protected TipMessage(Parcel in) {
        super(in);
        text = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @JSONField(serialize = false)
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public JSONObject getContent() {
        // Builds a fresh object from text on each call rather than returning the stored content
        // field, so edits to the result do not change the message.
        JSONObject json = new JSONObject();
        json.put("text", text);
        return json;
    }

    @Override
    public void setContent(JSONObject json) {
        // A null argument leaves the current text unchanged.
        if (json != null) {
            text = json.getString("text");
        }
    }

    @Override
    @JSONField(serialize = false)
    public String getSummary() {
        // The text shown in brackets; a null text yields "[null]" through string concatenation.
        return "[" + text + "]";
    }
}
