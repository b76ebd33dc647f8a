/*
 * Holds a category entry with id, name and image URL and carries it across Android Parcels. It
 * exposes a long identity through ModelId, derived from the id and name rather than stored or
 * parceled.
 */
package me.jaldavan.model.bean.discover;

import android.os.Parcel;
import android.os.Parcelable;

import me.jaldavan.model.bean.protocol.ModelId;

/**
 * 精心挑选分类Bean
 */

public class CarefullyCategoryBean implements Parcelable, ModelId {

    public static final Creator<CarefullyCategoryBean> CREATOR = new Creator<CarefullyCategoryBean>() {
        @Override
        public CarefullyCategoryBean createFromParcel(Parcel in) {
            return new CarefullyCategoryBean(in);
        }

        @Override
        public CarefullyCategoryBean[] newArray(int size) {
            return new CarefullyCategoryBean[size];
        }
    };

    private int id;
    private String name;
    private String imgUrl;
    /**
     * Cache for getObjectId, where 0 means not yet computed; it is not written to the Parcel, so a
     * restored instance computes it again.
     */
    private long objectId;

    public CarefullyCategoryBean() {
    }

    protected CarefullyCategoryBean(Parcel in) {
        id = in.readInt();
        name = in.readString();
        imgUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getName() {
        return name;
    }

    @Override
    public long getObjectId() {
        // Computed once and kept while non-zero, as the id plus the name's hashCode: id 7 with a
        // name hashing to 100 gives 107. Later setId or setName calls do not change the cached
        // value, and a sum of exactly 0 is recomputed on every call.
        if (objectId == 0) {
            objectId = id;
            if (name != null)
                objectId += name.hashCode();
        }

        return objectId;
    }

    public CarefullyCategoryBean setId(int id) {
        this.id = id;
        return this;
    }

    public CarefullyCategoryBean setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
        return this;
    }

    public CarefullyCategoryBean setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(imgUrl);
    }
}
