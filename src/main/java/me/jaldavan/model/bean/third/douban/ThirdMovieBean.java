/*
 * Carries a movie's title, images, and director and cast names as lists of ThirdName. The name
 * lists are parcelled as typed lists through ThirdName.CREATOR, and the setters return this for
 * chaining.
 */
package me.jaldavan.model.bean.third.douban;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import java.util.List;

@Keep
public class ThirdMovieBean implements Parcelable {

    public static final Creator<ThirdMovieBean> CREATOR = new Creator<ThirdMovieBean>() {
        @Override
        public ThirdMovieBean createFromParcel(Parcel source) {
            return new ThirdMovieBean(source);
        }

        @Override
        public ThirdMovieBean[] newArray(int size) {
            return new ThirdMovieBean[size];
        }
    };
    private ThirdImages images;
    private List<ThirdName> directors;
    private List<ThirdName> casts;
    private String title;

    public ThirdMovieBean() {
    }

    /**
     * Reads in writeToParcel's order: images, directors, casts, title.
     */
    protected ThirdMovieBean(Parcel in) {
        this.images = in.readParcelable(ThirdImages.class.getClassLoader());
        // Each element is rebuilt with ThirdName.CREATOR and no stored class name, so every
        // element comes back as a plain ThirdName; a null list comes back null.
        this.directors = in.createTypedArrayList(ThirdName.CREATOR);
        this.casts = in.createTypedArrayList(ThirdName.CREATOR);
        this.title = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<ThirdName> getCasts() {
        return this.casts;
    }

    public List<ThirdName> getDirectors() {
        return this.directors;
    }

    public ThirdImages getImages() {
        return this.images;
    }

    public String getTitle() {
        return this.title;
    }

    public ThirdMovieBean setCasts(List<ThirdName> casts) {
        this.casts = casts;
        return this;
    }

    public ThirdMovieBean setDirectors(List<ThirdName> directors) {
        this.directors = directors;
        return this;
    }

    public ThirdMovieBean setImages(ThirdImages images) {
        this.images = images;
        return this;
    }

    public ThirdMovieBean setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Images print through ThirdImages.toString, which shows the raw URLs, not the filtered getter
     * values.
     */
    @Override
    public String toString() {
        return "ThirdMovieBean{" +
                "images=" + this.images +
                ", directors=" + this.directors +
                ", casts=" + this.casts +
                ", title='" + this.title + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.images, flags);
        // writeTypedList writes a count and then each element's own fields, with no class name per
        // element.
        dest.writeTypedList(this.directors);
        dest.writeTypedList(this.casts);
        dest.writeString(this.title);
    }
}
