/*
 * Holds one dialling code and region name as strings and lets Android pass them between components
 * through a Parcel.
 */
package me.jaldavan.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One telephone country/area code from json/area_code.json: the dialling code and the region name.
 */
public class AreaCodeBean implements Parcelable {

    /**
     * Android needs this static CREATOR to rebuild instances, one at a time or as sized arrays,
     * from a Parcel.
     */
    public static final Creator<AreaCodeBean> CREATOR = new Creator<AreaCodeBean>() {
        @Override
        public AreaCodeBean createFromParcel(Parcel in) {
            return new AreaCodeBean(in);
        }

        @Override
        public AreaCodeBean[] newArray(int size) {
            return new AreaCodeBean[size];
        }
    };

    private String code;
    private String name;

    public AreaCodeBean() {
    }

    /**
     * Reads in the same order writeToParcel writes, code then name; swapping either side would
     * swap the two values.
     */
    protected AreaCodeBean(Parcel in) {
        code = in.readString();
        name = in.readString();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
    }
}
