/*
 * Carries a book's title, publisher, author names and cover images, parcelled with the images as a
 * nested Parcelable. Setters return this so several fields can be set in one chained expression.
 */
package me.jaldavan.model.bean.third.douban;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import java.util.List;

@Keep
public class ThirdBookBean implements Parcelable {

    public static final Creator<ThirdBookBean> CREATOR = new Creator<ThirdBookBean>() {
        @Override
        public ThirdBookBean createFromParcel(Parcel source) {
            return new ThirdBookBean(source);
        }

        @Override
        public ThirdBookBean[] newArray(int size) {
            return new ThirdBookBean[size];
        }
    };
    private ThirdImages images;
    private String publisher;
    private List<String> author;
    private String title;

    public ThirdBookBean() {
    }

    /**
     * Mirrors writeToParcel's order: images, publisher, author list, title; changing one side
     * without the other shifts every later field.
     */
    protected ThirdBookBean(Parcel in) {
        // The ThirdImages class loader lets the Parcel resolve the class name writeParcelable
        // stored; a null images round-trips as null.
        this.images = in.readParcelable(ThirdImages.class.getClassLoader());
        this.publisher = in.readString();
        // createStringArrayList returns a new ArrayList, or null when a null list was written.
        this.author = in.createStringArrayList();
        this.title = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<String> getAuthor() {
        return this.author;
    }

    public ThirdImages getImages() {
        return this.images;
    }

    public String getPublisher() {
        return this.publisher;
    }

    public String getTitle() {
        return this.title;
    }

    public ThirdBookBean setAuthor(List<String> author) {
        this.author = author;
        return this;
    }

    public ThirdBookBean setImages(ThirdImages images) {
        this.images = images;
        return this;
    }

    public ThirdBookBean setPublisher(String publisher) {
        this.publisher = publisher;
        return this;
    }

    public ThirdBookBean setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public String toString() {
        return "ThirdBookBean{" +
                ", images=" + this.images +
                ", publisher='" + this.publisher + '\'' +
                ", author=" + this.author +
                ", title='" + this.title + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.images, flags);
        dest.writeString(this.publisher);
        dest.writeStringList(this.author);
        dest.writeString(this.title);
    }
}
