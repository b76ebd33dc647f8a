/*
 * Models a post label with its text, image URL, score, state and creation time. It moves through
 * Parcels in one fixed field order and goes into JSON by id alone.
 */
package me.jaldavan.model.bean.community;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子标签
 */
public class PostLabelBean implements Parcelable {

    public static final Creator<PostLabelBean> CREATOR = new Creator<PostLabelBean>() {
        @Override
        public PostLabelBean createFromParcel(Parcel in) {
            return new PostLabelBean(in);
        }

        @Override
        public PostLabelBean[] newArray(int size) {
            return new PostLabelBean[size];
        }
    };
    /**
     * 标签内容
     */
    private String content = "";
    /**
     * 创建时间
     */
    private long createTime;
    private int id;
    /**
     * 标签图片地址
     */
    private String imgUrl = "";
    private long score;
    /**
     * 状态
     */
    private int state;

    public PostLabelBean() {
    }

    /**
     * Fields are read in the order writeToParcel writes them. The empty-string defaults of content
     * and imgUrl are replaced by whatever was written, which may be null.
     */
    protected PostLabelBean(Parcel in) {
        content = in.readString();
        createTime = in.readLong();
        id = in.readInt();
        imgUrl = in.readString();
        score = in.readLong();
        state = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order must stay in step with the Parcel constructor. score is a long and id an int, so
     * swapping their writes would misread later fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeLong(createTime);
        dest.writeInt(id);
        dest.writeString(imgUrl);
        dest.writeLong(score);
        dest.writeInt(state);
    }


    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public long getScore() {
        return score;
    }

    public void setScore(long score) {
        this.score = score;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Only the id is written, e.g. id 4 gives {"id":4}, and the other fields are left out. A
     * JSONException from put reaches the caller instead of being caught.
     */
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        return json;
    }
}
