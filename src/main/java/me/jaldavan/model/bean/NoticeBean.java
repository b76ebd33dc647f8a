/*
 * A Parcelable notice carrying an id, content text, creation time and type. It also implements
 * ModelId through a lazily derived objectId, which is cached in the bean and travels with it
 * through a Parcel.
 */
package me.jaldavan.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import me.jaldavan.model.bean.protocol.ModelId;

public class NoticeBean implements Parcelable, ModelId {

    private String id;
    private String content;
    private long createTime;
    private int type;
    private long objectId;

    /**
     * Reads the fields in the same order writeToParcel writes them. Because objectId is included,
     * a value computed before parcelling comes back unchanged instead of being derived again.
     */
    protected NoticeBean(Parcel in) {
        id = in.readString();
        content = in.readString();
        createTime = in.readLong();
        type = in.readInt();
        objectId = in.readLong();
    }

    public static final Creator<NoticeBean> CREATOR = new Creator<NoticeBean>() {
        @Override
        public NoticeBean createFromParcel(Parcel in) {
            return new NoticeBean(in);
        }

        @Override
        public NoticeBean[] newArray(int size) {
            return new NoticeBean[size];
        }
    };

    public NoticeBean() {
        
    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getId() {
        return id;
    }

    @Override
    public long getObjectId() {
        // 0 means the value is not yet computed, so it is derived once from createTime plus the
        // id's hashCode and then cached. For example, a createTime of 1000 and an id hash of 5
        // give 1005. A later setCreateTime or setId does not change the cached value. If the sum
        // happens to be 0, it is recomputed on every call.
        if (objectId == 0) {
            objectId = getCreateTime();
            String id = getId();
            if (id != null) {
                objectId += id.hashCode();
            }
        }
        return objectId;
    }

    public int getType() {
        return type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(content);
        dest.writeLong(createTime);
        dest.writeInt(type);
        // Writes the cached objectId as it stands, which is 0 if getObjectId was never called. The
        // reader then derives the value on first use.
        dest.writeLong(objectId);
    }
}
