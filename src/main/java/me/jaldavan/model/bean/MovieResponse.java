/*
 * A plain holder for a title, a cast string and a picture reference. Its setters return this, so a
 * response can be built in one chained expression.
 */
package me.jaldavan.model.bean;

public class MovieResponse {
    private String title;
    private String subjectCast;
    private String pic;

    public MovieResponse() {
    }

    public String getPic() {
        return this.pic;
    }

    public String getSubjectCast() {
        return this.subjectCast;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Returns this, so calls can be chained, for example new
     * MovieResponse().setTitle(t).setPic(p).
     */
    public MovieResponse setPic(String pic) {
        this.pic = pic;
        return this;
    }

    public MovieResponse setSubjectCast(String subjectCast) {
        this.subjectCast = subjectCast;
        return this;
    }

    public MovieResponse setTitle(String title) {
        this.title = title;
        return this;
    }
}
