package me.jaldavan.model.bean.message;

import android.os.Parcel;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * A plain text chat message; its content is {"text": ...} and its summary the text itself.
 */
public class TextMessage extends Message {

    public static final Creator<TextMessage> CREATOR = new Creator<TextMessage>() {
        @Override
        public TextMessage createFromParcel(Parcel in) {
            return new TextMessage(in);
        }

        @Override
        public TextMessage[] newArray(int size) {
            return new TextMessage[size];
        }
    };

    private String text;

    public TextMessage() {
        super();
        this.type = Message.MESSAGE_TYPE_TEXT;
    }

    protected TextMessage(Parcel in) {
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
        JSONObject json = new JSONObject();
        json.put("text", text);
        return json;
    }

    @Override
    public void setContent(JSONObject json) {
        if (json != null) {
            text = json.getString("text");
        }
    }

    @Override
    @JSONField(serialize = false)
    public String getSummary() {
        return text == null ? "" : text;
    }
}
