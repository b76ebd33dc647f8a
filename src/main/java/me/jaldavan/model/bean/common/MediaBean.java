/*
 * Describes one media item by URL, pixel width and height, and a type code for still image, GIF or
 * video. An instance can be built directly, from a Rect and a GIF flag, or from a Parcel. It can
 * be written back to a Parcel or turned into an org.json object. The Parcel constructor and
 * writeToParcel must keep the same field order: height, width, type, url.
 */
package me.jaldavan.model.bean.common;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaBean implements Parcelable {

    public static final int TYPE_JPG = 0;
    public static final int TYPE_GIF = 1;
    public static final int TYPE_VIDEO = 2;

    public static final Creator<MediaBean> CREATOR = new Creator<MediaBean>() {
        @Override
        public MediaBean createFromParcel(Parcel in) {
            return new MediaBean(in);
        }

        @Override
        public MediaBean[] newArray(int size) {
            return new MediaBean[size];
        }
    };
    private int height;
    private int width;
    @MediaType
    private int type = TYPE_JPG;
    private String url;

    public MediaBean() {

    }

    protected MediaBean(Parcel in) {
        height = in.readInt();
        width = in.readInt();
        type = in.readInt();
        url = in.readString();
    }

    /**
     * Takes width before height, which differs from the Parcel order.
     */
    public MediaBean(String url, int width, int height, @MediaType int type) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.url = url;
    }

    public MediaBean(String url, Rect bounds, boolean isGif) {
        // Width and height come from the Rect's extent, e.g. a Rect from (10,20) to (110,70) gives
        // width 100 and height 50.
        this(url, bounds.width(), bounds.height(), isGif ? TYPE_GIF : TYPE_JPG);
    }


    public int getHeight() {
        return height;
    }

    /**
     * Setters return this so calls can be chained, e.g. new MediaBean().setUrl(u).setWidth(w).
     */
    public MediaBean setHeight(int mHeight) {
        this.height = mHeight;
        return this;
    }

    public int getType() {
        return type;
    }

    public MediaBean setType(@MediaType int type) {
        this.type = type;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public MediaBean setUrl(String url) {
        this.url = url;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public MediaBean setWidth(int width) {
        this.width = width;
        return this;
    }

    public boolean isGif() {
        return type == TYPE_GIF;
    }

    public boolean isJPG() {
        return type == TYPE_JPG;
    }

    public boolean isVideo() {
        return type == TYPE_VIDEO;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(height);
        dest.writeInt(width);
        dest.writeInt(type);
        dest.writeString(url);
    }

    /**
     * Returns null instead of throwing when any put fails with JSONException, so callers must
     * check the result.
     */
    public JSONObject getJsonObject() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("url", url);
            jsonObject.put("width", width);
            jsonObject.put("height", height);
            jsonObject.put("type", type);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * SOURCE retention keeps this marker out of compiled classes. It only documents which int
     * codes are meant and checks nothing at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MediaType {

    }
}
