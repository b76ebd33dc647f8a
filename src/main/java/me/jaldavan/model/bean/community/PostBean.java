/*
 * Models a community post: its text, author, counters, labels, photos and votes, plus whether the
 * current user has upvoted it. The Parcel constructor and writeToParcel read and write the fields
 * in one fixed order, nesting the user and the three typed lists, so both sides must change
 * together. Equality and hash code depend on id only. getObjectId derives an id from id and
 * createTime when none was set.
 */
package me.jaldavan.model.bean.community;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.protocol.ModelId;

/**
 * 帖子表
 */
public class PostBean implements Parcelable, ModelId {


    public static final Creator<PostBean> CREATOR = new Creator<PostBean>() {
        @Override
        public PostBean createFromParcel(Parcel in) {
            return new PostBean(in);
        }

        @Override
        public PostBean[] newArray(int size) {
            return new PostBean[size];
        }
    };
    /**
     * 是否匿名选项
     */
    private int anonymous;
    /**
     * 该帖子的总评论数
     */
    private int commentCount;
    /**
     * 帖子内容
     */
    private String content = "";
    /**
     * 创建时间
     */
    private long createTime;
    /**
     * 编辑推荐
     */
    private int editorRecommend;
    /**
     * 帖子ID
     */
    private int id;
    /**
     * 对象ID，为0时由id与createTime生成
     */
    private long objectId;
    /**
     * 帖子类型
     */
    private int type;
    /**
     * 该用户是否已经点赞
     */
    private boolean up;
    /**
     * 点赞数
     */
    private int upCount;
    /**
     * 该帖子创建的用户信息
     */
    private User user;
    /**
     * 帖子标签列表
     */
    private List<PostLabelBean> labels;
    /**
     * 帖子图片列表
     */
    private List<PostPhotoBean> photos;
    /**
     * 调查id
     */
    private int voteId;
    /**
     * 调查列表
     */
    private List<PostVoteBean> votes;

    /**
     * Leaves content as the empty string and every number at zero, so getObjectId will derive its
     * value from id and createTime.
     */
    public PostBean() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, since a mismatch would shift
     * every later value. The list fields come back as new ArrayLists built through each item
     * type's CREATOR, and a list written as null stays null.
     */
    protected PostBean(Parcel in) {
        anonymous = in.readInt();
        commentCount = in.readInt();
        content = in.readString();
        createTime = in.readLong();
        editorRecommend = in.readInt();
        id = in.readInt();
        objectId = in.readLong();
        type = in.readInt();
        up = in.readByte() != 0;
        upCount = in.readInt();
        user = in.readParcelable(User.class.getClassLoader());
        labels = in.createTypedArrayList(PostLabelBean.CREATOR);
        photos = in.createTypedArrayList(PostPhotoBean.CREATOR);
        voteId = in.readInt();
        votes = in.createTypedArrayList(PostVoteBean.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor field for field. The user is nested with the
     * same flags, and writeTypedList also accepts a null list.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(anonymous);
        dest.writeInt(commentCount);
        dest.writeString(content);
        dest.writeLong(createTime);
        dest.writeInt(editorRecommend);
        dest.writeInt(id);
        dest.writeLong(objectId);
        dest.writeInt(type);
        dest.writeByte((byte) (up ? 1 : 0));
        dest.writeInt(upCount);
        dest.writeParcelable(user, flags);
        dest.writeTypedList(labels);
        dest.writeTypedList(photos);
        dest.writeInt(voteId);
        dest.writeTypedList(votes);
    }


    /**
     * Two posts with the same id are equal even if any other field differs, so a changed copy
     * matches the old one in a list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PostBean postBean = (PostBean) o;

        return id == postBean.id;

    }


    /**
     * Returning id keeps hashCode consistent with equals, which also compares only id.
     */
    @Override
    public int hashCode() {
        return id;
    }

    public boolean isUp() {
        return up;
    }

    public PostBean setUp(boolean up) {
        this.up = up;
        return this;
    }

    public int getAnonymous() {
        return anonymous;
    }

    public PostBean setAnonymous(int anonymous) {
        this.anonymous = anonymous;
        return this;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public PostBean setCommentCount(int commentCount) {
        this.commentCount = commentCount;
        return this;
    }

    public long getCreateTime() {
        return createTime;
    }

    public PostBean setCreateTime(long createTime) {
        this.createTime = createTime;
        return this;
    }

    public int getEditorRecommend() {
        return editorRecommend;
    }

    public PostBean setEditorRecommend(int editorRecommend) {
        this.editorRecommend = editorRecommend;
        return this;
    }

    public int getId() {
        return id;
    }

    public PostBean setId(int id) {
        this.id = id;
        return this;
    }

    public int getType() {
        return type;
    }

    public PostBean setType(int type) {
        this.type = type;
        return this;
    }

    public int getUpCount() {
        return upCount;
    }

    public PostBean setUpCount(int upCount) {
        this.upCount = upCount;
        return this;
    }

    /**
     * Never returns null: when no user is set it stores and returns a new empty User, so later
     * calls see that same object.
     */
    public User getUser() {
        if (user == null) user = new User();
        return user;
    }

    public PostBean setUser(User user) {
        this.user = user;
        return this;
    }

    public String getContent() {
        return content;
    }

    public PostBean setContent(String content) {
        this.content = content;
        return this;
    }

    public List<PostLabelBean> getLabels() {
        return labels;
    }

    public PostBean setLabels(List<PostLabelBean> labels) {
        this.labels = labels;
        return this;
    }

    public List<PostPhotoBean> getPhotos() {
        return photos;
    }

    public PostBean setPhotos(List<PostPhotoBean> photos) {
        this.photos = photos;
        return this;
    }

    public int getVoteId() {
        return voteId;
    }

    public PostBean setVoteId(int voteId) {
        this.voteId = voteId;
        return this;
    }

    public List<PostVoteBean> getVotes() {
        return votes;
    }

    public PostBean setVotes(List<PostVoteBean> votes) {
        this.votes = votes;
        return this;
    }

    /**
     * Only the value 1 counts as anonymous, so 0 or any other value gives false. serialize = false
     * stops fastjson from writing this derived flag as a JSON property.
     */
    @JSONField(serialize = false)
    public boolean isAnonymous() {
        return anonymous == 1;
    }

    @Override
    public String toString() {
        return "PostBean{" +
                "anonymous=" + anonymous +
                ", commentCount=" + commentCount +
                ", content='" + content + '\'' +
                ", createTime=" + createTime +
                ", editorRecommend=" + editorRecommend +
                ", id=" + id +
                ", type=" + type +
                ", up=" + up +
                ", upCount=" + upCount +
                ", user=" + user +
                ", labels=" + labels +
                ", photos=" + photos +
                '}';
    }

    /**
     * Computed lazily: while objectId is 0 it becomes id plus createTime and is cached, e.g. id 12
     * and createTime 1000 give 1012. A nonzero value read from the Parcel or set earlier is
     * returned unchanged.
     */
    @Override
    public long getObjectId() {
        if (0 == objectId) {
            objectId = id + createTime;
        }
        return objectId;
    }
}
