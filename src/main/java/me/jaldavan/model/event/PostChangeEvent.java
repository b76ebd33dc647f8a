/*
 * Carries a PostBean, an int action and an extra string, all fixed in the constructor with no
 * setters.
 */
package me.jaldavan.model.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import me.jaldavan.model.bean.community.PostBean;

public class PostChangeEvent {

    private PostBean post;
    private String extra;
    private int action;

    public PostChangeEvent(PostBean post, @POST_ACTION int action, String extra) {
        this.post = post;
        this.extra = extra;
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public String getExtra() {
        return extra;
    }

    public PostBean getPost() {
        return post;
    }

    /**
     * Because retention is SOURCE, this annotation only marks the action parameter for
     * compile-time checking and is gone at run time; it lists no allowed values here.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface POST_ACTION {
    }
}
