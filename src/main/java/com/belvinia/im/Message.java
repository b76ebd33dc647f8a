/*
 * A frame of the long connection as JSON text. Gson maps the three fields by their own names, so
 * message_type, id and content are also the JSON keys, and toString gives the text to send. PING
 * carries only its type, set through the private constructor.
 */
package com.belvinia.im;

import com.belvinia.im.config.Constant;
import com.google.gson.Gson;

/**
 * 长连接上收发的一帧消息（文本JSON）：message_type 为消息类型（见 config.Constant），id 为消息编号，
 * content 为推送给应用的内容（JSON字符串，如 {"type":1,"content":{…}}）。toString() 返回发送用的JSON。
 */
public class Message {
    private static final Gson GSON = new Gson();

    /**
     * 心跳包ping .
     */
    public static final Message PING = new Message(Constant.MESSAGE_TYPE_PING);

    private Integer message_type;
    private String  id;
    private String  content;

    public Message() {
    }

    private Message(int messageType) {
        this.message_type = messageType;
    }

    public Integer getMessage_type() {
        return message_type;
    }

    public void setMessage_type(int message_type) {
        this.message_type = message_type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    /**
     * @return 发送到服务器的JSON（空字段不输出）.
     */
    @Override
    public String toString() {
        // Gson skips null fields by default, so PING serializes to just its message_type.
        return GSON.toJson(this);
    }
}
