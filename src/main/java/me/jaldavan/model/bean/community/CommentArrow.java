/*
 * Wraps a single comment so it can sit in a comment list as an entry of type COMMENT_TYPE_ARROW,
 * apart from the comment's own type. It is Parcelable by nesting the wrapped comment, and clone
 * copies that comment as well.
 */
package me.jaldavan.model.bean.community;

import android.os.Parcel;
import android.os.Parcelable;

public class CommentArrow implements Parcelable, IComment {
    public static final Creator<CommentArrow> CREATOR = new Creator<CommentArrow>() {
        @Override
        public CommentArrow createFromParcel(Parcel in) {
            return new CommentArrow(in);
        }

        @Override
        public CommentArrow[] newArray(int size) {
            return new CommentArrow[size];
        }
    };
    private PostCommentBean commentBean;

    protected CommentArrow(Parcel in) {
        commentBean = in.readParcelable(PostCommentBean.class.getClassLoader());
    }

    public CommentArrow(PostCommentBean commentBean) {
        this.commentBean = commentBean;
    }

    /**
     * super.clone alone would share the wrapped comment. Cloning the comment too gives the copy
     * its own PostCommentBean, whose childCount PostCommentBean.clone recomputes.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        CommentArrow ca = (CommentArrow) super.clone();
        ca.commentBean = (PostCommentBean) ca.commentBean.clone();
        return ca;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(commentBean, flags);
    }

    public PostCommentBean getCommentBean() {
        return commentBean;
    }

    @Override
    public int getCommentType() {
        return COMMENT_TYPE_ARROW;
    }
}
