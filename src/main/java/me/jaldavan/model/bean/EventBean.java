/*
 * Holds one event's display data and times, and derives a status and a numeric id from them.
 * getEventStatus compares the stored times with ServerClock's current time. getObjectId lazily
 * computes and caches an id from createTime and id. The Parcel constructor and writeToParcel move
 * every field, including the cached objectId, in one fixed order.
 */
package me.jaldavan.model.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import me.jaldavan.ServerClock;
import me.jaldavan.model.bean.protocol.ModelId;

public class EventBean implements Parcelable, ModelId {

    /** 事件的状态 */
    public static final int EVENT_STATUS_DEFAULT = 0;
    public static final int EVENT_STATUS_NEW = 1;
    public static final int EVENT_STATUS_OVERDUE = 2;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            EVENT_STATUS_DEFAULT,
            EVENT_STATUS_NEW,
            EVENT_STATUS_OVERDUE
    })
    public @interface EventStatus {
    }

    /**
     * Three days in milliseconds: 3*24*60*60*1000 = 259,200,000, which fits in int before widening
     * to long.
     */
    private static final long NEW_TIME = 3 * 24 * 60 * 60 * 1000;

    private int city;
    private String cover;
    private String adCover;
    private String link;
    private long createTime;
    private long startTime;
    private long endTime;
    private String title;
    private String dialog;
    private String id = "";

    /**
     * Cache for getObjectId; 0 means not yet computed.
     */
    private long objectId;

    public EventBean() {
    }

    protected EventBean(Parcel in) {
        city = in.readInt();
        cover = in.readString();
        adCover = in.readString();
        link = in.readString();
        createTime = in.readLong();
        startTime = in.readLong();
        endTime = in.readLong();
        title = in.readString();
        dialog = in.readString();
        id = in.readString();
        objectId = in.readLong();
    }

    public static final Creator<EventBean> CREATOR = new Creator<EventBean>() {
        @Override
        public EventBean createFromParcel(Parcel in) {
            return new EventBean(in);
        }

        @Override
        public EventBean[] newArray(int size) {
            return new EventBean[size];
        }
    };

    @Nullable
    public String getAdCover() {
        return adCover;
    }

    public int getCity() {
        return city;
    }

    public String getCover() {
        return cover;
    }

    public long getCreateTime() {

        return createTime;
    }

    public String getDialog() {
        return dialog;
    }

    public long getEndTime() {
        return endTime;
    }

    @EventStatus
    public int getEventStatus() {
        // Overdue is checked first, so an ended event is never reported as new. With createTime C
        // and endTime C + 10 days, the result is NEW at C + 1 day, DEFAULT at C + 4 days, and
        // OVERDUE from C + 10 days on.
        long serverTime = ServerClock.getInstance().getTime();
        if (serverTime >= endTime) {
            //过期时间
            return EVENT_STATUS_OVERDUE;
        }

        if (serverTime - createTime < NEW_TIME) {
            //创建3天内视为新
            return EVENT_STATUS_NEW;
        }

        return EVENT_STATUS_DEFAULT;
    }

    public String getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    @Override
    public long getObjectId() {
        // Derived as createTime plus id.hashCode(), or createTime alone when id is null. The value
        // is stored, so later calls return it even after setId or setCreateTime. A derived sum of
        // 0 is recomputed on every call.
        if (objectId == 0) {
            objectId = createTime;
            if (id != null) {
                objectId += id.hashCode();
            }
        }

        return objectId;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getTitle() {
        return title;
    }

    public EventBean setAdCover(String adCover) {
        this.adCover = adCover;
        return this;
    }

    public void setCity(int city) {
        this.city = city;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public EventBean setDialog(String dialog) {
        this.dialog = dialog;
        return this;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public EventBean setId(String id) {
        this.id = id;
        return this;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(city);
        dest.writeString(cover);
        dest.writeString(adCover);
        dest.writeString(link);
        dest.writeLong(createTime);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeString(title);
        dest.writeString(dialog);
        dest.writeString(id);
        // objectId is written even while still 0; a copy read back then computes it lazily on
        // first use.
        dest.writeLong(objectId);
    }
}
