package me.jaldavan.model.bean.message;

import android.os.Parcel;
import android.os.Parcelable;

import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.protocol.ModelId;

/**
 * 消息列表的数据
 */
public class MessageListItem implements Parcelable,ModelId {

    private User user;
    private String content;
    private int state;
    private long createTime;
    private int unreadCount;
    private int giftUnreadCount;


    public MessageListItem() {
    }

    /**
     * Read order must match writeToParcel, including the cached objectId written last.
     */
    protected MessageListItem(Parcel in) {
        user = in.readParcelable(User.class.getClassLoader());
        content = in.readString();
        state = in.readInt();
        createTime = in.readLong();
        unreadCount = in.readInt();
        giftUnreadCount = in.readInt();
        objectId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(user, flags);
        dest.writeString(content);
        dest.writeInt(state);
        dest.writeLong(createTime);
        dest.writeInt(unreadCount);
        dest.writeInt(giftUnreadCount);
        dest.writeLong(objectId);
    }

    public static final Creator<MessageListItem> CREATOR = new Creator<MessageListItem>() {
        @Override
        public MessageListItem createFromParcel(Parcel in) {
            return new MessageListItem(in);
        }

        @Override
        public MessageListItem[] newArray(int size) {
            return new MessageListItem[size];
        }
    };

    public String getContent() {
        // Concatenating avoids returning null, but a null content becomes the text "null".
        return "" + content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getGiftUnreadCount() {
        return giftUnreadCount;
    }

    public MessageListItem setGiftUnreadCount(int giftUnreadCount) {
        this.giftUnreadCount = giftUnreadCount;
        return this;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }


    private long objectId;

    @Override
    public long getObjectId() {
        // Cached after the first call; later changes to createTime or user do not update it, and a
        // sum of 0 is recomputed each time.
        if (objectId == 0) {
            objectId = createTime;
            if (user != null) {
                objectId += user.getObjectId();
            }
        }
        return objectId;
    }

    /**
     * Equality uses only the user, so two items for the same user are equal whatever their
     * content, counts or time.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MessageListItem item = (MessageListItem) o;

        return user != null ? user.equals(item.user) : item.user == null;

    }

    /**
     * Hash uses the same user field as equals so the two stay consistent.
     */
    @Override
    public int hashCode() {
        return user != null ? user.hashCode() : 0;
    }
}
