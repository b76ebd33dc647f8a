/*
 * Parcelable pair of an image URI and a display scale. The no-argument constructor leaves uri null
 * and displayScale 0 until the setters are called. writeToParcel writes the string and then the
 * float, and the Parcel constructor must read them back in that order.
 */
package me.jaldavan.widget.emoticon.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

@Keep
public class ImageDisplayParam implements Parcelable {

    private String uri;
    private float displayScale;

    public ImageDisplayParam() {
    }

    public ImageDisplayParam(String uri, float displayScale) {
        this.uri = uri;
        this.displayScale = displayScale;
    }

    /**
     * Read order mirrors writeToParcel: readString before readFloat. Swapping them would misread
     * the Parcel data.
     */
    protected ImageDisplayParam(Parcel in) {
        uri = in.readString();
        displayScale = in.readFloat();
    }

    public static final Creator<ImageDisplayParam> CREATOR = new Creator<ImageDisplayParam>() {
        @Override
        public ImageDisplayParam createFromParcel(Parcel in) {
            return new ImageDisplayParam(in);
        }

        @Override
        public ImageDisplayParam[] newArray(int size) {
            return new ImageDisplayParam[size];
        }
    };

    public float getDisplayScale() {
        return displayScale;
    }

    public String getUri() {
        return uri;
    }

    public void setDisplayScale(float displayScale) {
        this.displayScale = displayScale;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeFloat(displayScale);
    }
}
