/*
 * Holds one previewable photo (its uri, an optional thumbnail, a GIF flag and a pixel size) and
 * carries it between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * must keep the same field order: uri, thumb, GIF byte, width, height. If the order differs, every
 * later field is read from the wrong slot. Equality and hashing look only at uri, so two beans
 * with the same uri but different thumbnails or sizes count as equal in sets and maps.
 */
package me.jaldavan.component.preview.model;

import android.os.Parcel;
import android.os.Parcelable;

import me.jaldavan.util.FileUtils;
import me.jaldavan.util.GifUtils;
import me.jaldavan.util.StringUtils;

public class PreviewPhotoBean implements Parcelable {

    public static final Creator<PreviewPhotoBean> CREATOR = new Creator<PreviewPhotoBean>() {
        @Override
        public PreviewPhotoBean createFromParcel(Parcel source) {
            return new PreviewPhotoBean(source);
        }

        @Override
        public PreviewPhotoBean[] newArray(int size) {
            return new PreviewPhotoBean[size];
        }
    };
    private String uri;
    private String thumb;

    private boolean isGif;

    /**
     * -1 means the size is unknown; only the five-argument constructor and the setters give width
     * and height real values.
     */
    private int width = -1;
    private int height = -1;


    public PreviewPhotoBean() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; CREATOR reaches this
     * constructor through createFromParcel.
     */
    protected PreviewPhotoBean(Parcel in) {
        this.uri = in.readString();
        this.thumb = in.readString();
        this.isGif = in.readByte() != 0;
        this.width = in.readInt();
        this.height = in.readInt();
    }

    /**
     * A null, empty or empty-path uri returns early and leaves isGif false; any other uri has its
     * GIF flag decided by GifUtils from the path.
     */
    public PreviewPhotoBean(String uri) {
        this.uri = uri;
        if (uri == null || StringUtils.isEmpty(uri) || FileUtils.isEmptyPath(uri)) {
            return;
        }

        this.isGif = GifUtils.isGifPath(uri);
    }

    public PreviewPhotoBean(String uri, boolean isGif) {
        this.uri = uri;
        this.isGif = isGif;
    }

    public PreviewPhotoBean(String uri, String thumb, boolean isGif) {
        this.uri = uri;
        this.thumb = thumb;
        this.isGif = isGif;
    }

    public PreviewPhotoBean(String uri, String thumb, boolean isGif, int width, int height) {
        this.uri = uri;
        this.thumb = thumb;
        this.isGif = isGif;
        this.width = width;
        this.height = height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PreviewPhotoBean bean = (PreviewPhotoBean) o;

        // Only uri decides equality, and two null uris count as equal; hashCode uses the same
        // field so equal beans hash alike.
        return uri != null ? uri.equals(bean.uri) : bean.uri == null;
    }

    public int getHeight() {
        return height;
    }

    public String getThumb() {
        return thumb;
    }

    public String getUri() {
        return uri;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    public boolean isGif() {
        return isGif;
    }

    public void setGif(boolean gif) {
        isGif = gif;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uri);
        dest.writeString(this.thumb);
        // The boolean travels as byte 1 or 0, and the Parcel constructor turns any nonzero byte
        // back into true.
        dest.writeByte(this.isGif ? (byte) 1 : (byte) 0);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
    }
}
