/*
 * Holds small, medium and large image URLs for a result. Each getter hides a URL containing
 * "default" by returning null, while the raw value is kept, printed by toString and written to the
 * Parcel.
 */
package me.jaldavan.model.bean.third.douban;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

@Keep
public class ThirdImages implements Parcelable {

    public static final Creator<ThirdImages> CREATOR = new Creator<ThirdImages>() {
        @Override
        public ThirdImages createFromParcel(Parcel source) {
            return new ThirdImages(source);
        }

        @Override
        public ThirdImages[] newArray(int size) {
            return new ThirdImages[size];
        }
    };
    private String small;
    private String large;
    private String medium;

    public ThirdImages() {
    }

    /**
     * The order small, large, medium must match writeToParcel exactly.
     */
    protected ThirdImages(Parcel in) {
        this.small = in.readString();
        this.large = in.readString();
        this.medium = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getLarge() {
        // A URL such as ".../default.png" gives null; any other string, or null, is returned
        // unchanged.
        if (large != null && large.contains("default")) {
            return null;
        }
        return this.large;
    }

    public String getMedium() {
        if (medium != null && medium.contains("default")) {
            return null;
        }
        return this.medium;
    }

    public String getSmall() {
        if (small != null && small.contains("default")) {
            return null;
        }
        return this.small;
    }

    public void setLarge(String large) {
        this.large = large;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }

    public void setSmall(String small) {
        this.small = small;
    }

    @Override
    public String toString() {
        return "ThirdImages{" +
                "small='" + this.small + '\'' +
                ", large='" + this.large + '\'' +
                ", medium='" + this.medium + '\'' +
                '}';
    }

    /**
     * Writes the raw fields, so a hidden URL survives parcelling and is hidden again by the getter
     * on the receiving side.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.small);
        dest.writeString(this.large);
        dest.writeString(this.medium);
    }
}
