/*
 * Models one comment on a post, which can hold nested replies of the same type, the replied-to
 * user, counters and a UI expand flag. getCommentType uses topParentId and parentId to place a
 * comment at the top level, as a direct reply to a top-level comment, or deeper. Parcel reading
 * and writing follow one fixed field order and recurse into the child list through CREATOR. clone
 * makes a shallow copy and then recomputes childCount from that list, and equality and hashing use
 * id only.
 */
package me.jaldavan.model.bean.community;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import me.jaldavan.model.bean.User;

/**
 * 评论
 */
public class PostCommentBean implements Parcelable, Cloneable, IComment {

    public static final Creator<PostCommentBean> CREATOR = new Creator<PostCommentBean>() {
        @Override
        public PostCommentBean createFromParcel(Parcel in) {
            return new PostCommentBean(in);
        }

        @Override
        public PostCommentBean[] newArray(int size) {
            return new PostCommentBean[size];
        }
    };
    /**
     * 是否匿名选项
     */
    private int anonymous;
    private String content;
    private long createTime;
    private int id;
    private int postId;
    /***
     * 评分
     */
    private double score;
    /***
     * 状态
     */
    private int state;
    /**
     * 当前用户是否点赞
     */
    private boolean up;
    /**
     * 评论被点赞数
     */
    private int upCount;
    private User user;
    /***
     * 子评论列表
     */
    private List<PostCommentBean> child;
    /**
     * 顶层评论ID
     */
    private int topParentId;
    /**
     * 上一层评论ID
     */
    private int parentId;
    /**
     * 被回复的用户
     */
    private User replyUser;
    /**
     * 父次评论是否匿名
     */
    private int parentAnonymous = -1;
    /**
     * 子评论的总数
     */
    private int childCount;
    /**
     * 是否展开子评论
     */
    private boolean isSpread = false;

    public PostCommentBean() {

    }

    /**
     * Fields are read in the writeToParcel order. child is rebuilt by calling this class's own
     * CREATOR for each entry, so nested replies at any depth come back, and a null list stays
     * null.
     */
    protected PostCommentBean(Parcel in) {
        anonymous = in.readInt();
        content = in.readString();
        createTime = in.readLong();
        id = in.readInt();
        postId = in.readInt();
        score = in.readDouble();
        state = in.readInt();
        up = in.readByte() != 0;
        upCount = in.readInt();
        user = in.readParcelable(User.class.getClassLoader());
        child = in.createTypedArrayList(CREATOR);
        topParentId = in.readInt();
        parentId = in.readInt();
        replyUser = in.readParcelable(User.class.getClassLoader());
        parentAnonymous = in.readInt();
        childCount = in.readInt();
        isSpread = in.readByte() != 0;
    }

    /**
     * super.clone copies field values only, so the copy shares the child list and User objects
     * with the original. childCount is then reset from that list's size, e.g. a comment with
     * childCount 25 but 3 loaded children clones with childCount 3, and 0 if child is null.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        PostCommentBean bean = (PostCommentBean) super.clone();
        bean.refreshChildCount();
        return bean;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order here must match the Parcel constructor exactly, including parentAnonymous and isSpread
     * at the end. The User fields are nested Parcelables.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(anonymous);
        dest.writeString(content);
        dest.writeLong(createTime);
        dest.writeInt(id);
        dest.writeInt(postId);
        dest.writeDouble(score);
        dest.writeInt(state);
        dest.writeByte((byte) (up ? 1 : 0));
        dest.writeInt(upCount);
        dest.writeParcelable(user, flags);
        dest.writeTypedList(child);
        dest.writeInt(topParentId);
        dest.writeInt(parentId);
        dest.writeParcelable(replyUser, flags);
        dest.writeInt(parentAnonymous);
        dest.writeInt(childCount);
        dest.writeByte((byte) (isSpread ? 1 : 0));
    }

    /**
     * Only id is compared, so two instances with one id are equal whatever their content or child
     * list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PostCommentBean that = (PostCommentBean) o;

        return id == that.id;

    }

    @Override
    public int hashCode() {
        return id;
    }

    public int getAnonymous() {
        return anonymous;
    }

    public void setAnonymous(int anonymous) {
        this.anonymous = anonymous;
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

    public int getPostId() {
        return postId;
    }

    public void setPostId(int postId) {
        this.postId = postId;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isUp() {
        return up;
    }

    public void setUp(boolean up) {
        this.up = up;
    }

    public int getUpCount() {
        return upCount;
    }

    public void setUpCount(int upCount) {
        this.upCount = upCount;
    }

    public User getUser() {
        return user;
    }

    public PostCommentBean setUser(User user) {
        this.user = user;
        return this;
    }

    public List<PostCommentBean> getChild() {
        return child;
    }

    public PostCommentBean setChild(List<PostCommentBean> child) {
        this.child = child;
        return this;
    }

    public int getTopParentId() {
        return topParentId;
    }

    public PostCommentBean setTopParentId(int topParentId) {
        this.topParentId = topParentId;
        return this;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public User getReplyUser() {
        return replyUser;
    }

    public PostCommentBean setReplyUser(User replyUser) {
        this.replyUser = replyUser;
        return this;
    }

    public int getParentAnonymous() {
        return parentAnonymous;
    }

    public PostCommentBean setParentAnonymous(int parentAnonymous) {
        this.parentAnonymous = parentAnonymous;
        return this;
    }

    /**
     * True only for 1, so the field's starting value -1 gives false, as does 0.
     */
    public boolean parentIsAnonymous() {
        return parentAnonymous == 1;
    }

    /**
     * Only 1 counts as anonymous, and serialize = false keeps fastjson from emitting this derived
     * flag.
     */
    @JSONField(serialize = false)
    public boolean isAnonymous() {
        return anonymous == 1;
    }

    public boolean isSpread() {
        return isSpread;
    }

    public void setSpread(boolean spread) {
        isSpread = spread;
    }

    public int getChildCount() {
        return childCount;
    }

    /**
     * Stores the given total as is, and refreshChildCount replaces it with the loaded list's size.
     */
    public PostCommentBean setChildCount(int childCount) {
        this.childCount = childCount;
        return this;
    }

    /**
     * A null child list counts as 0 children, so this does not throw for a comment with no
     * replies.
     */
    public PostCommentBean refreshChildCount() {
        this.childCount = null == child ? 0 : child.size();
        return this;
    }

    /**
     * topParentId 0 marks a top-level comment. Otherwise a reply whose parentId equals topParentId
     * answers the top comment directly: topParentId 7 and parentId 7 give
     * COMMENT_TYPE_FIRST_CHILD, while parentId 9 under topParentId 7 gives COMMENT_TYPE_CHILD.
     * COMMENT_TYPE_ARROW is never returned here.
     */
    @Override
    public int getCommentType() {
        if (topParentId == 0) {
            return COMMENT_TYPE_PARENT;
        } else {
            if (parentId == topParentId) {
                return COMMENT_TYPE_FIRST_CHILD;
            } else {
                return COMMENT_TYPE_CHILD;
            }
        }
    }
}
