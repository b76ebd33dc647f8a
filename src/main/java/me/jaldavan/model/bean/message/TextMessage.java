package me.jaldavan.model.bean.message;

import android.os.Parcel;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A plain text chat message; it keeps its text as a tip does ({"text": ...}) and its summary is the text itself.
 */
public class TextMessage extends TipMessage {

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

    public TextMessage() {
        super();
        this.type = Message.MESSAGE_TYPE_TEXT;
    }

    protected TextMessage(Parcel in) {
        super(in);
    }

    @Override
    @JSONField(serialize = false)
    public String getSummary() {
        return getText() == null ? "" : getText();
    }
}
