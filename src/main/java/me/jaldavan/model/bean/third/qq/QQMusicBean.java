/*
 * Holds one song's metadata so it can be passed between Android components in a Parcel: album id
 * and name, song and album mid values, song name and url, vid, a publish time and a list of
 * singers. Chained setters fill the fields. Two setters also derive a field: setAlbummid builds
 * albumPic and setPubtime builds pubtimeStr, so these two fields follow from their sources only
 * when set through those setters. writeToParcel and the Parcel constructor must handle the same
 * fields in the same order.
 */
package me.jaldavan.model.bean.third.qq;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import me.jaldavan.util.StringUtils;

@Keep
public class QQMusicBean implements Parcelable {

    private int albumid;
    private String albummid;
    private String albumname;
    /**
     * Has no setter of its own; it gets a value only from setAlbummid or from a Parcel.
     */
    private String albumPic;
    private String songmid;
    private String songname;
    private String songurl;
    private String vid;
    private long pubtime;
    /**
     * Formatted form of pubtime, filled only by setPubtime or from a Parcel, and returned by
     * getPubtime in place of the raw number.
     */
    private String pubtimeStr;
    private List<SingerEntity> singer;

    public QQMusicBean() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering or adding a field on
     * one side only would make every later read take the wrong value.
     */
    protected QQMusicBean(Parcel in) {
        albumid = in.readInt();
        albummid = in.readString();
        albumname = in.readString();
        albumPic = in.readString();
        songmid = in.readString();
        songname = in.readString();
        songurl = in.readString();
        vid = in.readString();
        pubtime = in.readLong();
        pubtimeStr = in.readString();
        // A fresh list is filled by readList, so the restored object gets a list even when
        // writeToParcel was given a null singer.
        singer = new ArrayList<>();
        in.readList(singer, SingerEntity.class.getClassLoader());
    }

    public static final Creator<QQMusicBean> CREATOR = new Creator<QQMusicBean>() {
        @Override
        public QQMusicBean createFromParcel(Parcel in) {
            return new QQMusicBean(in);
        }

        @Override
        public QQMusicBean[] newArray(int size) {
            return new QQMusicBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * SingerEntity is not Parcelable, so writeList of singer entries relies on the Parcel writing
     * Serializable objects.
     */
    public static class SingerEntity implements Serializable {
        private int id;
        private String mid;
        private String name;

        public void setId(int id) {
            this.id = id;
        }

        public void setMid(String mid) {
            this.mid = mid;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getMid() {
            return mid;
        }

        public String getName() {
            return name;
        }

    }

    public String getAlbumPic() {
        return albumPic;
    }

    public int getAlbumid() {
        return albumid;
    }

    public String getAlbummid() {
        return albummid;
    }

    public String getAlbumname() {
        return albumname;
    }

    /**
     * Returns the formatted string, not the numeric pubtime, and stays null until setPubtime
     * receives a positive value or a Parcel supplies one.
     */
    public String getPubtime() {
        return pubtimeStr;
    }

    public List<SingerEntity> getSinger() {
        return singer;
    }

    public String getSongmid() {
        return songmid;
    }

    public String getSongname() {
        return songname;
    }

    public String getSongurl() {
        return songurl;
    }

    public String getVid() {
        return vid;
    }

    /**
     * Each setter except setSinger returns this so that calls can be chained; setSinger returns
     * nothing, so it must come last in a chain or be called on its own.
     */
    public QQMusicBean setAlbumid(int albumid) {
        this.albumid = albumid;
        return this;
    }

    public QQMusicBean setAlbummid(String albummid) {
        this.albummid = albummid;
        // Builds the cover address from the id's second-to-last and last characters as two path
        // segments followed by the whole id plus .jpg; for example, "ab12" gives segments "1" and
        // "2" and the file "ab12.jpg". A null id or one of two characters or fewer leaves albumPic
        // as it was.
        if (albummid != null && albummid.length() > 2) {
            albumPic = StringUtils.concat("https://y.gtimg.cn/music/photo/mid_album_500/", albummid.charAt(albummid.length() - 2), "/", albummid.charAt(albummid.length() - 1), "/", albummid, ".jpg").toString();
        }
        return this;
    }

    public QQMusicBean setAlbumname(String albumname) {
        this.albumname = albumname;
        return this;
    }

    public QQMusicBean setPubtime(long pubtime) {
        this.pubtime = pubtime;
        // The value is multiplied by 1000 before formatting, so 5 is passed as 5000; zero or
        // negative values leave pubtimeStr unchanged.
        if (pubtime > 0) {
            pubtimeStr = StringUtils.formatTime(pubtime * 1000, "yyyy-M-dd");
        }
        return this;
    }

    public void setSinger(List<SingerEntity> singer) {
        this.singer = singer;
    }

    public QQMusicBean setSongmid(String songmid) {
        this.songmid = songmid;
        return this;
    }

    public QQMusicBean setSongname(String songname) {
        this.songname = songname;
        return this;
    }

    public QQMusicBean setSongurl(String songurl) {
        this.songurl = songurl;
        return this;
    }

    public QQMusicBean setVid(String vid) {
        this.vid = vid;
        return this;
    }

    /**
     * Writes pubtimeStr and albumPic explicitly because the Parcel constructor assigns fields
     * directly and never goes through the setters that derive them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(albumid);
        dest.writeString(albummid);
        dest.writeString(albumname);
        dest.writeString(albumPic);
        dest.writeString(songmid);
        dest.writeString(songname);
        dest.writeString(songurl);
        dest.writeString(vid);
        dest.writeLong(pubtime);
        dest.writeString(pubtimeStr);
        dest.writeList(singer);
    }
}
