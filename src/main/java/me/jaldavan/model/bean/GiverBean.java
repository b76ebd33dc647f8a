/*
 * Pairs a User with a creation time and carries both through a Parcel. The User is written as a
 * nested Parcelable and read back with User's class loader.
 */
package me.jaldavan.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class GiverBean implements Parcelable {

    private long createTime;
    private User user;

    public GiverBean() {
    }

    protected GiverBean(Parcel in) {
        createTime = in.readLong();
        user = in.readParcelable(User.class.getClassLoader());
    }

    public static final Creator<GiverBean> CREATOR = new Creator<GiverBean>() {
        @Override
        public GiverBean createFromParcel(Parcel in) {
            return new GiverBean(in);
        }

        @Override
        public GiverBean[] newArray(int size) {
            return new GiverBean[size];
        }
    };

    public long getCreateTime() {
        return createTime;
    }

    public User getUser() {
        return user;
    }

    /**
     * Setters return this, so a GiverBean can be built in one chained expression.
     */
    public GiverBean setCreateTime(long createTime) {
        this.createTime = createTime;
        return this;
    }

    public GiverBean setUser(User user) {
        this.user = user;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor: time first, then user.
        dest.writeLong(createTime);
        dest.writeParcelable(user, flags);
    }
}
