/*
 * Holds two ints, location and state, and carries them through a Parcel in that order.
 */
package me.jaldavan.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class HouseBean implements Parcelable {

    private int location;
    private int state;

    public HouseBean() {
    }

    /**
     * Reads location and then state, matching writeToParcel; swapping either side would exchange
     * the two values.
     */
    protected HouseBean(Parcel in) {
        location = in.readInt();
        state = in.readInt();
    }

    public static final Creator<HouseBean> CREATOR = new Creator<HouseBean>() {
        @Override
        public HouseBean createFromParcel(Parcel in) {
            return new HouseBean(in);
        }

        @Override
        public HouseBean[] newArray(int size) {
            return new HouseBean[size];
        }
    };

    public int getLocation() {
        return location;
    }

    public int getState() {
        return state;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(location);
        dest.writeInt(state);
    }
}
