/*
 * Represents a photo attached to a post: it adds its own id and its post's id to the media fields
 * inherited from MediaBean, and carries them all across Android Parcels, with chained setters for
 * building.
 */
package me.jaldavan.model.bean.community;

import android.os.Parcel;
import android.os.Parcelable;

import me.jaldavan.model.bean.common.MediaBean;

public class PostPhotoBean extends MediaBean implements Parcelable {

    public static final Creator<PostPhotoBean> CREATOR = new Creator<PostPhotoBean>() {
        @Override
        public PostPhotoBean createFromParcel(Parcel in) {
            return new PostPhotoBean(in);
        }

        @Override
        public PostPhotoBean[] newArray(int size) {
            return new PostPhotoBean[size];
        }
    };

    private int id;
    private int postId;

    public PostPhotoBean() {
    }

    /**
     * Reads the inherited media fields first, then id and postId, matching writeToParcel; changing
     * either order corrupts the restored values.
     */
    protected PostPhotoBean(Parcel in) {
        super(in);
        id = in.readInt();
        postId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public int getPostId() {
        return postId;
    }

    public PostPhotoBean setId(int id) {
        this.id = id;
        return this;
    }

    public PostPhotoBean setPostId(int postId) {
        this.postId = postId;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields must be written before the two ints so the Parcel constructor reads them
        // back in the same sequence.
        super.writeToParcel(dest, flags);
        dest.writeInt(id);
        dest.writeInt(postId);
    }
}
