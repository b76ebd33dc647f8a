/*
 * Models one voting option of a post: its text, id, vote count and owning post id. The values are
 * set through chained setters and carried across Android Parcels.
 */
package me.jaldavan.model.bean.community;

import android.os.Parcel;
import android.os.Parcelable;

public class PostVoteBean implements Parcelable {

    public static final Creator<PostVoteBean> CREATOR = new Creator<PostVoteBean>() {
        @Override
        public PostVoteBean createFromParcel(Parcel in) {
            return new PostVoteBean(in);
        }

        @Override
        public PostVoteBean[] newArray(int size) {
            return new PostVoteBean[size];
        }
    };
    private String content;
    private int id;
    /**
     * Starts at 0 on a new bean and changes only through setCount or a Parcel restore.
     */
    private int count;
    private int postId;

    public PostVoteBean() {
    }

    /**
     * Reads content, id, count and postId in the same order writeToParcel writes them; reordering
     * one side without the other shifts every later value.
     */
    protected PostVoteBean(Parcel in) {
        content = in.readString();
        id = in.readInt();
        count = in.readInt();
        postId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getContent() {
        return content;
    }

    public int getCount() {
        return count;
    }

    public int getId() {
        return id;
    }

    public int getPostId() {
        return postId;
    }

    public PostVoteBean setContent(String content) {
        this.content = content;
        return this;
    }

    public PostVoteBean setCount(int count) {
        this.count = count;
        return this;
    }

    public PostVoteBean setId(int id) {
        this.id = id;
        return this;
    }

    public PostVoteBean setPostId(int postId) {
        this.postId = postId;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeInt(id);
        dest.writeInt(count);
        dest.writeInt(postId);
    }
}
