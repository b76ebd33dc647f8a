/*
 * Holds a uid with start, end and system times, a target uid, and banner and detail texts. All
 * nine fields go through a Parcel in one fixed order. Equality and hashing depend only on uid,
 * startTime and endTime.
 */
package me.jaldavan.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import me.jaldavan.util.Logger;

public class MatchTimeBean implements Parcelable {

    private String uid;
    /**
     * -1 marks a time that has not been set.
     */
    private long startTime = -1;
    private long endTime = -1;
    private long systemTime;
    private String targetUid = "";

    private String bannerTitle;
    private String bannerDescribe;

    private String detailTitle;
    private String detailDescribe;

    public MatchTimeBean() {
    }

    protected MatchTimeBean(Parcel in) {
        uid = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
        systemTime = in.readLong();
        targetUid = in.readString();
        bannerTitle = in.readString();
        bannerDescribe = in.readString();
        detailTitle = in.readString();
        detailDescribe = in.readString();
    }

    public static final Creator<MatchTimeBean> CREATOR = new Creator<MatchTimeBean>() {
        @Override
        public MatchTimeBean createFromParcel(Parcel in) {
            return new MatchTimeBean(in);
        }

        @Override
        public MatchTimeBean[] newArray(int size) {
            return new MatchTimeBean[size];
        }
    };

    /**
     * systemTime, targetUid and the texts are ignored, so two beans with the same uid, start and
     * end are equal even if their system times differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MatchTimeBean that = (MatchTimeBean) o;

        if (startTime != that.startTime) return false;
        if (endTime != that.endTime) return false;
        return uid != null ? uid.equals(that.uid) : that.uid == null;

    }

    public String getDetailDescribe() {
        return detailDescribe;
    }

    public String getDetailTitle() {
        return detailTitle;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getSystemTime() {
        return systemTime;
    }

    public String getTargetUid() {
        return targetUid;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public int hashCode() {
        int result = uid != null ? uid.hashCode() : 0;
        // Folds the 64-bit value into 32 bits by XOR of its high and low halves, the same result
        // Long.hashCode gives.
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        return result;
    }

    public MatchTimeBean setDetailDescribe(String detailDescribe) {
        this.detailDescribe = detailDescribe;
        return this;
    }

    public MatchTimeBean setDetailTitle(String detailTitle) {
        this.detailTitle = detailTitle;
        return this;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setSystemTime(long systemTime) {
        this.systemTime = systemTime;
        // Every call also writes a log line through Logger.
        Logger.log("========MatchTimeBean========setSystemTime");
    }

    public void setTargetUid(String targetUid) {
        this.targetUid = targetUid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        // Times are shown as local date strings, so an unset -1 appears as one millisecond before
        // the epoch in the device's time zone. Only uid and the three times are included.
        return "MatchTimeBean{" +
                "uid='" + uid + '\'' +
                ", startTime=" + new Date(startTime).toLocaleString() +
                ", endTime=" + new Date(endTime).toLocaleString() +
                ", systemTime=" + new Date(systemTime).toLocaleString() +
                '}';
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor; adding a field to one side only shifts every later
        // value.
        dest.writeString(uid);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeLong(systemTime);
        dest.writeString(targetUid);
        dest.writeString(bannerTitle);
        dest.writeString(bannerDescribe);
        dest.writeString(detailTitle);
        dest.writeString(detailDescribe);
    }
}
