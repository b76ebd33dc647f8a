/*
 * Parcelable value holding a first letter and a name, with equality and hashing over both fields.
 * The one-argument constructor sets only the letter and leaves name null until setName is called.
 */
package me.jaldavan.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AbroadRegionalBean implements Parcelable {

    private String firstLetter;
    private String name;

    public AbroadRegionalBean() {
    }

    public AbroadRegionalBean(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public String getName() {
        return name;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Two beans are equal only when their classes match exactly and both fields match, with null
     * equal only to null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AbroadRegionalBean that = (AbroadRegionalBean) o;

        if (firstLetter != null ? !firstLetter.equals(that.firstLetter) : that.firstLetter != null)
            return false;
        return name != null ? name.equals(that.name) : that.name == null;

    }

    /**
     * Combines both fields null-safely so that equal beans hash alike. For example, firstLetter
     * "A" with a null name gives 31 * 65 = 2015.
     */
    @Override
    public int hashCode() {
        int result = firstLetter != null ? firstLetter.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.firstLetter);
        dest.writeString(this.name);
    }

    /**
     * Reads firstLetter then name, the same order writeToParcel writes them.
     */
    protected AbroadRegionalBean(Parcel in) {
        this.firstLetter = in.readString();
        this.name = in.readString();
    }

    public static final Creator<AbroadRegionalBean> CREATOR = new Creator<AbroadRegionalBean>() {
        @Override
        public AbroadRegionalBean createFromParcel(Parcel source) {
            return new AbroadRegionalBean(source);
        }

        @Override
        public AbroadRegionalBean[] newArray(int size) {
            return new AbroadRegionalBean[size];
        }
    };
}
