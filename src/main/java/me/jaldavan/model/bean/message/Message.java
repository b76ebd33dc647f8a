/*
 * Base chat message that holds the fields shared by every kind: local row id, server id, type
 * code, sender, time, read state, JSON content and send progress. getInstance turns a type code
 * into the matching subclass, falls back to UnknowMessage for any other code, and stamps the code
 * on the result. Subclasses override getContent, setContent and getSummary to map their own fields
 * to and from the JSON content, and getNoticeText defaults to the summary. Parcel data is read
 * back in the exact order it is written, with subclass fields appended after these. getObjectId
 * derives an id once from several fields and caches it.
 */
package me.jaldavan.model.bean.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.protocol.ModelId;

/**
 * 单个聊天 消息
 */
public class Message implements Parcelable, ModelId {

    /**
     * Type codes: 0 to 4 are consecutive, while 1001 and 101 stand apart; getInstance maps each of
     * the seven to its own subclass.
     */
    public static final int MESSAGE_TYPE_TEXT = 0;
    public static final int MESSAGE_TYPE_IMAGE = 1;
    public static final int MESSAGE_TYPE_VOICE = 2;
    public static final int MESSAGE_TYPE_TIP = 3;
    public static final int MESSAGE_TYPE_GIFT = 4;
    public static final int MESSAGE_TYPE_TIP_GIFT = 1001;
    public static final int MESSAGE_TYPE_MATCH = 101;

    /**
     * Source-only marker for int type parameters; it lists no allowed values, so it checks
     * nothing.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MESSAGE_TYPE {
    }

    public Message() {
    }

    /**
     * 获取一个新的msg
     */
    public static <T extends Message> T getInstance(int messageType) {
        // The cast to T is unchecked, so a caller assigning the result to a subclass that does not
        // match the code gets a ClassCastException at that assignment.
        Message message = null;
        switch (messageType) {
            case MESSAGE_TYPE_TEXT:
                message = new TextMessage();
                break;
            case MESSAGE_TYPE_IMAGE:
                message = new ImageMessage();
                break;
            case MESSAGE_TYPE_VOICE:
                message = new VoiceMessage();
                break;
            case MESSAGE_TYPE_TIP:
                message = new TipMessage();
                break;
            case MESSAGE_TYPE_GIFT:
                message = new GiftMessage();
                break;
            case MESSAGE_TYPE_TIP_GIFT:
                message = new GiftTipMessage();
                break;
            case MESSAGE_TYPE_MATCH:
                message = new MatchMessage();
                break;
        }
        // An unmatched code such as 7 gives an UnknowMessage whose type is still 7, so the code is
        // not lost.
        if(message == null){
            message = new UnknowMessage();
        }
        message.setType(messageType);
        return (T)message;
    }



    /**
     * equals treats 0 as no stored row and then compares createTime instead.
     */
    protected long dbID;
    protected String id; //Server Object ID
    protected int type;
    protected boolean sendByMe;
    protected User user;
    protected long createTime;
    protected boolean showTime;
    // 1 = unread
    protected int state = 1;
    protected JSONObject content;
    /**
     * Read by getMessageListState: 0 to 99 counts as sending and -1 as failed.
     */
    protected int sendProgress = 0;

    /**
     * Must read in the same order writeToParcel writes; moving one field shifts every later field,
     * including those subclasses read after super.
     */
    protected Message(Parcel in) {
        dbID = in.readLong();
        id = in.readString();
        type = in.readInt();
        state = in.readInt();
        sendProgress = in.readInt();
        createTime = in.readLong();
        sendByMe = in.readByte() != 0;
        user = in.readParcelable(User.class.getClassLoader());
        showTime = in.readByte() != 0;
        content = (JSONObject) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(dbID);
        dest.writeString(id);
        dest.writeInt(type);
        dest.writeInt(state);
        dest.writeInt(sendProgress);
        dest.writeLong(createTime);
        dest.writeByte((byte) (sendByMe ? 1 : 0));
        dest.writeParcelable(user, flags);
        dest.writeByte((byte) (showTime ? 1 : 0));
        dest.writeSerializable(content);
    }

    /**
     * Always builds a base Message, whatever subclass was written.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    public long getDbID() {
        return dbID;
    }

    public void setDbID(long dbID) {
        this.dbID = dbID;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @MESSAGE_TYPE
    public int getType() {
        return type;
    }

    public void setType(@MESSAGE_TYPE int type) {
        this.type = type;
    }

    public boolean isShowTime() {
        return showTime;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public boolean isSendByMe() {
        return sendByMe;
    }

    /**
     * A received message is forced to progress 100, so getMessageListState reports 0 for it; a
     * later setSendProgress call overrides this.
     */
    public void setSendByMe(boolean sendByMe) {
        this.sendByMe = sendByMe;
        if(!sendByMe){
            sendProgress = 100;
        }
    }

    public int getSendProgress() {
        return sendProgress;
    }

    public void setSendProgress(int sendProgress) {
        this.sendProgress = sendProgress;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public JSONObject getContent() {
        return content;
    }

    public void setContent(JSONObject content) {
        this.content = content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isUnRead(){
        return state == 1;
    }

    /**
     * 获取消息列表的消息状态
     * @return 0  为详细信息
     *         2 发送中
     *         3 失败状态
     */
    public int getMessageListState(){
        // Only messages sent by me can be pending or failed: progress 50 gives 2, -1 gives 3, and
        // 100 or -2 fall through to 0.
        if(isSendByMe()){
            if(sendProgress >= 0 && sendProgress < 100){
                return 2;
            }else if(sendProgress == -1){
                return 3;
            }
        }
        return 0;
    }

    /**
     * 摘要,放入消息列表中的信息 （ [图片] ）
     */
    public String getSummary() {
        // Base summary is empty; subclasses supply their own text.
        return "";
    }

    /**
     * 通知栏显示的内容（文本（ [图片] ）
     */
    public String getNoticeText(){
        return getSummary();
    }

    /**
     * Cache for getObjectId; 0 means not yet computed.
     */
    private long objectId;

    @Override
    public long getObjectId() {
        // Computed once and cached, so later field changes do not alter it. Example: createTime
        // 1000, no user, dbID 2, null id gives 1000 + 2000 = 3000.
        if (objectId == 0) {
            objectId = createTime;
            if (user != null) {
                objectId += user.getObjectId();
            }
            objectId += dbID * 1000;
            if (id != null) {
                objectId += id.hashCode();
            }
            // A sum of 0 becomes -1 so it is not treated as uncomputed and rebuilt on every call.
            if(objectId == 0){
                objectId = -1;
            }
        }
        return objectId;
    }

    @Override
    public boolean equals(Object obj) {
        // Three ways to match: equal non-null server ids, the same positive dbID, or both dbIDs 0
        // with the same createTime, so two unsaved messages created at time 500 are equal even
        // with different content.
        if (obj != null && obj instanceof Message) {
            if (id != null && id.equals(((Message) obj).id)) {
                return true;
            }

            if (dbID > 0 && dbID == ((Message) obj).dbID) {
                return true;
            }

            if (dbID == 0 && dbID == ((Message) obj).dbID && createTime == ((Message) obj).createTime) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // equals can match on the server id, the dbID or the createTime alone, so no field-based
        // hash stays consistent with it; a constant keeps equal messages in the same bucket.
        return 0;
    }
}
