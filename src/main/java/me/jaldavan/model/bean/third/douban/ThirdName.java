/*
 * Wraps one name string, used as the element type of the movie's director and cast lists and the
 * music author list; its Parcel form is that single string.
 */
package me.jaldavan.model.bean.third.douban;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

@Keep
public class ThirdName implements Parcelable {

    public static final Creator<ThirdName> CREATOR = new Creator<ThirdName>() {
        @Override
        public ThirdName createFromParcel(Parcel source) {
            return new ThirdName(source);
        }

        @Override
        public ThirdName[] newArray(int size) {
            return new ThirdName[size];
        }
    };
    private String name;

    public ThirdName() {
    }

    /**
     * The only field read matches the only field written, so a null name round-trips as null.
     */
    protected ThirdName(Parcel in) {
        this.name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns this so a name can be created and set in one expression.
     */
    public ThirdName setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String toString() {
        return "ThirdName{" +
                "name='" + this.name + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
    }
}
