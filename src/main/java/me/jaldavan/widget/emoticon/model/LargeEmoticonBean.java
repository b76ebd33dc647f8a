/*
 * Large emoticon that keeps both a remote URL and a local file path, and returns the local file
 * when it exists. Otherwise it returns the URL. The parcel round trip writes and reads url before
 * filePath.
 */
package me.jaldavan.widget.emoticon.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import java.io.File;

@Keep
public class LargeEmoticonBean extends EmoticonBean implements Parcelable {

    private String url;
    private String filePath;

    /**
     * The parameter order is (filePath, url), the reverse of the field and parcel order, so
     * callers must pass the path first.
     */
    public LargeEmoticonBean(String filePath, String url) {
        this.url = url;
        this.filePath = filePath;
    }

    protected LargeEmoticonBean(Parcel in) {
        this.url = in.readString();
        this.filePath = in.readString();
    }

    public static final Creator<LargeEmoticonBean> CREATOR = new Creator<LargeEmoticonBean>() {
        @Override
        public LargeEmoticonBean createFromParcel(Parcel in) {
            return new LargeEmoticonBean(in);
        }

        @Override
        public LargeEmoticonBean[] newArray(int size) {
            return new LargeEmoticonBean[size];
        }
    };

    public String getFilePath() {
        return filePath;
    }

    public String getUrl() {
        return url;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int getType() {
        return LARGE_EMOTICON;
    }

    /**
     * Checks the disk on every call. If filePath exists, the path is returned; if it does not, the
     * URL is returned. filePath must not be null, because new File(null) throws a
     * NullPointerException.
     */
    @Override
    public String getResource() {
        File file = new File(filePath);
        if (!file.exists()) {
            return url;
        }
        return filePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(filePath);
    }
}
