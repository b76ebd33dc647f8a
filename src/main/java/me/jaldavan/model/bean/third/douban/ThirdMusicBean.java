/*
 * Carries a music result: title, cover image, author names and a nested Attr of string lists. The
 * image URL is rewritten when set and filtered when read, and the Parcel form writes image,
 * authors, title and attrs in that order, which the reading constructor repeats.
 */
package me.jaldavan.model.bean.third.douban;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class ThirdMusicBean implements Parcelable {

    public static final Creator<ThirdMusicBean> CREATOR = new Creator<ThirdMusicBean>() {
        @Override
        public ThirdMusicBean createFromParcel(Parcel source) {
            return new ThirdMusicBean(source);
        }

        @Override
        public ThirdMusicBean[] newArray(int size) {
            return new ThirdMusicBean[size];
        }
    };
    private String image;
    private List<ThirdName> author;
    private String title;
    /**
     * Nested attribute block whose fields are all lists of strings.
     */
    private Attr attrs;

    public ThirdMusicBean() {
    }

    protected ThirdMusicBean(Parcel in) {
        this.image = in.readString();
        // readList fills a list it is given instead of returning one, so an empty ArrayList is
        // made first.
        this.author = new ArrayList<>();
        // Authors use writeList and readList, which tag each element with its type, unlike the
        // typed lists in the movie bean; the ThirdName class loader lets each Parcelable element
        // be resolved.
        in.readList(this.author, ThirdName.class.getClassLoader());
        this.title = in.readString();
        this.attrs = in.readParcelable(Attr.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Attr getAttrs() {
        return this.attrs;
    }

    public List<ThirdName> getAuthor() {
        return this.author;
    }

    public String getImage() {
        // Returns null for a URL containing "music-default"; the stored value stays in place and
        // is still what writeToParcel sends.
        if (image != null && image.contains("music-default")) {
            return null;
        }
        return this.image;
    }

    public String getTitle() {
        return this.title;
    }

    public ThirdMusicBean setAttrs(Attr attrs) {
        this.attrs = attrs;
        return this;
    }

    public ThirdMusicBean setAuthor(List<ThirdName> author) {
        this.author = author;
        return this;
    }

    public ThirdMusicBean setImage(String value) {
        // Every "/spic/" becomes "/lpic/", so "a/spic/1.jpg" is stored as "a/lpic/1.jpg"; the
        // pattern has no regex special characters, so replaceAll acts as a plain text replace, and
        // null is stored as null.
        this.image = value != null ? value.replaceAll("/spic/", "/lpic/") : value;
        return this;
    }

    public ThirdMusicBean setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.image);
        dest.writeList(this.author);
        dest.writeString(this.title);
        // attrs is written with its class name so readParcelable can rebuild an Attr, or null.
        dest.writeParcelable(this.attrs, flags);
    }

    /**
     * All eight lists are parcelled with writeStringList and read with createStringArrayList in
     * one fixed order, so a null list stays null and an empty one stays empty.
     */
    public static class Attr implements Parcelable {

        public static final Creator<Attr> CREATOR = new Creator<Attr>() {
            @Override
            public Attr createFromParcel(Parcel source) {
                return new Attr(source);
            }

            @Override
            public Attr[] newArray(int size) {
                return new Attr[size];
            }
        };
        private List<String> publisher;
        private List<String> singer;
        private List<String> version;
        private List<String> pubdate;
        private List<String> title;
        private List<String> media;
        private List<String> tracks;
        private List<String> discs;

        public Attr() {
        }

        /**
         * Order must match writeToParcel field for field; since all eight share one type, swapping
         * two lines would silently swap their contents.
         */
        protected Attr(Parcel in) {
            this.publisher = in.createStringArrayList();
            this.singer = in.createStringArrayList();
            this.version = in.createStringArrayList();
            this.pubdate = in.createStringArrayList();
            this.title = in.createStringArrayList();
            this.media = in.createStringArrayList();
            this.tracks = in.createStringArrayList();
            this.discs = in.createStringArrayList();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public List<String> getDiscs() {
            return this.discs;
        }

        public List<String> getMedia() {
            return this.media;
        }

        public List<String> getPubdate() {
            return this.pubdate;
        }

        public List<String> getPublisher() {
            return this.publisher;
        }

        public List<String> getSinger() {
            return this.singer;
        }

        public List<String> getTitle() {
            return this.title;
        }

        public List<String> getTracks() {
            return this.tracks;
        }

        public List<String> getVersion() {
            return this.version;
        }

        public void setDiscs(List<String> discs) {
            this.discs = discs;
        }

        public void setMedia(List<String> media) {
            this.media = media;
        }

        public void setPubdate(List<String> pubdate) {
            this.pubdate = pubdate;
        }

        public void setPublisher(List<String> publisher) {
            this.publisher = publisher;
        }

        public void setSinger(List<String> singer) {
            this.singer = singer;
        }

        public void setTitle(List<String> title) {
            this.title = title;
        }

        public void setTracks(List<String> tracks) {
            this.tracks = tracks;
        }

        public void setVersion(List<String> version) {
            this.version = version;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringList(this.publisher);
            dest.writeStringList(this.singer);
            dest.writeStringList(this.version);
            dest.writeStringList(this.pubdate);
            dest.writeStringList(this.title);
            dest.writeStringList(this.media);
            dest.writeStringList(this.tracks);
            dest.writeStringList(this.discs);
        }
    }
}
