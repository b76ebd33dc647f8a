/*
 * Models a notice about community activity: who acted, on which post and comment, the comment
 * replied to, a type code and an anonymity flag. It nests PostBean, PostCommentBean and User as
 * Parcelables, writing objectId last and reading it back last. Equality uses id only. Like
 * PostBean, getObjectId derives an id from id and createTime when objectId is 0.
 */
package me.jaldavan.model.bean.community;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.protocol.ModelId;

/**
 * 系统消息 Entity实体类
 */
public class PostNoticeBean implements Parcelable, ModelId {

    public static final Creator<PostNoticeBean> CREATOR = new Creator<PostNoticeBean>() {
        @Override
        public PostNoticeBean createFromParcel(Parcel in) {
            return new PostNoticeBean(in);
        }

        @Override
        public PostNoticeBean[] newArray(int size) {
            return new PostNoticeBean[size];
        }
    };

    /**
     * 是否匿名回复
     */
    private int anonymous;
    /**
     * 当前消息所在的评论
     */
    private PostCommentBean comment;
    /**
     * 创建的时间
     */
    private long createTime;
    private int id;
    /**
     * Stays 0 until set or derived by getObjectId, and a cached derived value is carried through
     * the Parcel.
     */
    private long objectId;
    /**
     * 评论的帖子
     */
    private PostBean post;
    /**
     * 如果消息是回复消息，该字段表示被回复的评论
     */
    private PostCommentBean replyComment;
    /**
     * 消息类型
     */
    private int type;
    /**
     * 消息对象
     */
    private User user;

    public PostNoticeBean() {
    }

    /**
     * Reads in writeToParcel order. Each nested object is rebuilt through its class loader, and
     * one written as null reads back as null.
     */
    protected PostNoticeBean(Parcel in) {
        anonymous = in.readInt();
        comment = in.readParcelable(PostCommentBean.class.getClassLoader());
        createTime = in.readLong();
        id = in.readInt();
        post = in.readParcelable(PostBean.class.getClassLoader());
        replyComment = in.readParcelable(PostCommentBean.class.getClassLoader());
        type = in.readInt();
        user = in.readParcelable(User.class.getClassLoader());
        objectId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor, with objectId after user on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(anonymous);
        dest.writeParcelable(comment, flags);
        dest.writeLong(createTime);
        dest.writeInt(id);
        dest.writeParcelable(post, flags);
        dest.writeParcelable(replyComment, flags);
        dest.writeInt(type);
        dest.writeParcelable(user, flags);
        dest.writeLong(objectId);
    }


    /**
     * Two notices with the same id are equal regardless of other fields, and hashCode returns that
     * id to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PostNoticeBean that = (PostNoticeBean) o;

        return id == that.id;

    }

    @Override
    public int hashCode() {
        return id;
    }

    public int getAnonymous() {
        return anonymous;
    }

    public PostNoticeBean setAnonymous(int anonymous) {
        this.anonymous = anonymous;
        return this;
    }

    public PostCommentBean getComment() {
        return comment;
    }

    public PostNoticeBean setComment(PostCommentBean comment) {
        this.comment = comment;
        return this;
    }

    public long getCreateTime() {
        return createTime;
    }

    public PostNoticeBean setCreateTime(long createTime) {
        this.createTime = createTime;
        return this;
    }

    public int getId() {
        return id;
    }

    public PostNoticeBean setId(int id) {
        this.id = id;
        return this;
    }

    public PostBean getPost() {
        return post;
    }

    public PostNoticeBean setPost(PostBean post) {
        this.post = post;
        return this;
    }

    public PostCommentBean getReplyComment() {
        return replyComment;
    }

    public PostNoticeBean setReplyComment(PostCommentBean replyComment) {
        this.replyComment = replyComment;
        return this;
    }

    public int getType() {
        return type;
    }

    public PostNoticeBean setType(int type) {
        this.type = type;
        return this;
    }

    /**
     * Unlike PostBean.getUser, this returns null when no user is set.
     */
    public User getUser() {
        return user;
    }

    public PostNoticeBean setUser(User user) {
        this.user = user;
        return this;
    }

    /**
     * Only 1 means anonymous, and serialize = false keeps fastjson from writing this derived flag.
     */
    @JSONField(serialize = false)
    public boolean isAnonymous() {
        return anonymous == 1;
    }

    /**
     * When objectId is 0 it is set to id plus createTime through the getters and kept, e.g. id 3
     * and createTime 500 give 503, and later calls return the stored value.
     */
    @Override
    public long getObjectId() {
        if (0 == objectId) {
            objectId = getId() + getCreateTime();
        }
        return objectId;
    }

}
