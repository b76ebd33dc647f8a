/*
 * Parcelable holder for a car's integer state and its brand string, with a getter and setter for
 * each.
 */
package me.jaldavan.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 车辆信息
 */
public class CarBean implements Parcelable {

    private int state;
    private String brand;

    public String getBrand() {
        return brand;
    }

    public int getState() {
        return state;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setState(int state) {
        this.state = state;
    }

    public CarBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.state);
        dest.writeString(this.brand);
    }

    /**
     * Reads state then brand, matching writeToParcel. Both methods must change together when a
     * field is added.
     */
    protected CarBean(Parcel in) {
        this.state = in.readInt();
        this.brand = in.readString();
    }

    public static final Parcelable.Creator<CarBean> CREATOR = new Parcelable.Creator<CarBean>() {
        @Override
        public CarBean createFromParcel(Parcel source) {
            return new CarBean(source);
        }

        @Override
        public CarBean[] newArray(int size) {
            return new CarBean[size];
        }
    };
}
