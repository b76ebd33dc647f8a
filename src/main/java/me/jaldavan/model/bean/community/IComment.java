/*
 * Lets top-level comments, nested replies and arrow entries share one list, each reporting one of
 * four type codes and each able to be cloned.
 */
package me.jaldavan.model.bean.community;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IComment extends Cloneable {

    int COMMENT_TYPE_PARENT = 0;
    int COMMENT_TYPE_FIRST_CHILD = 1;
    int COMMENT_TYPE_CHILD = 2;
    int COMMENT_TYPE_ARROW = 3;

    int getCommentType();

    @Retention(RetentionPolicy.SOURCE)
    @interface CommentType {

    }
}
