/*
 * Immutable-by-convention emoji entry that carries a file name and a code string, reports itself
 * as the EMOJI type, and offers the code as its resource. It can be passed through a Parcel:
 * writeToParcel writes fileName then code, and the Parcel constructor reads them back in that same
 * order.
 */
package me.jaldavan.widget.emoticon.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

@Keep
public class EmojiBean extends EmoticonBean implements Parcelable {

    private String fileName;
    private String code;

    public EmojiBean(String fileName, String code) {
        this.fileName = fileName;
        this.code = code;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (fileName, then code).
     * Reordering either side would swap the two strings on the receiving end.
     */
    protected EmojiBean(Parcel in) {
        fileName = in.readString();
        code = in.readString();
    }

    public static final Creator<EmojiBean> CREATOR = new Creator<EmojiBean>() {
        @Override
        public EmojiBean createFromParcel(Parcel in) {
            return new EmojiBean(in);
        }

        @Override
        public EmojiBean[] newArray(int size) {
            return new EmojiBean[size];
        }
    };

    public String getCode() {
        return code;
    }

    public String getFileName() {
        return fileName;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public int getType() {
        return EMOJI;
    }

    /**
     * The resource is the code string, not fileName, so callers that load by resource get the
     * code.
     */
    @Override
    public String getResource() {
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(code);
    }
}
