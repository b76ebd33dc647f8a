/*
 * An image chat message storing the remote url, local file path, md5, pixel size, sub-type and
 * display scale. These values move to and from the Message base class's JSON content and through
 * Android Parcels. The getters are marked as not serialized by fastjson, so the values leave the
 * object only through getContent. setContent reads the same seven keys back. The sub-type picks
 * the summary text, and the object id mixes the size and file path into the base id.
 */
package me.jaldavan.model.bean.message;

import android.os.Parcel;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ImageMessage extends Message {

    public static final Creator<ImageMessage> CREATOR = new Creator<ImageMessage>() {
        @Override
        public ImageMessage createFromParcel(Parcel in) {
            return new ImageMessage(in);
        }

        @Override
        public ImageMessage[] newArray(int size) {
            return new ImageMessage[size];
        }
    };
    /**
     * Sub-type values used with setSubType; only EMOJI changes behavior in this class, by
     * selecting the emoji summary.
     */
    public static final int IMAGE_MESSAGE_TYPE_DEFAULT = 0;
    public static final int IMAGE_MESSAGE_TYPE_EMOJI = 1;
    public static final int IMAGE_MESSAGE_TYPE_GIF = 2;

    /**
     * Source-only annotation placed on setSubType's parameter; it is dropped at compile time and
     * checks nothing at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface IMAGE_MESSAGE_TYPE {
    }

    /**
     * The three strings start empty rather than null, though setContent makes one null when its
     * key is missing.
     */
    private String url = "";
    private String filePath = "";
    private String md5 = "";
    private int width;
    private int height;
    private int subType;
    private float displayScale;

    public ImageMessage() {
        type = 1;
    }

    /**
     * Reads the base fields, then url, filePath, md5, width, height, subType and displayScale,
     * exactly matching writeToParcel.
     */
    protected ImageMessage(Parcel in) {
        super(in);
        url = in.readString();
        filePath = in.readString();
        md5 = in.readString();
        width = in.readInt();
        height = in.readInt();
        subType = in.readInt();
        displayScale = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public JSONObject getContent() {
        // Key names here must match those read in setContent, or a round trip through JSON loses
        // the field.
        JSONObject object = new JSONObject();
        object.put("url", url);
        object.put("filePath", filePath);
        object.put("md5", md5);
        object.put("width", width);
        object.put("height", height);
        object.put("subType", subType);
        object.put("displayScale", displayScale);
        return object;
    }

    @JSONField(serialize = false)
    public float getDisplayScale() {
        return displayScale;
    }

    @JSONField(serialize = false)
    public String getFilePath() {
        return filePath;
    }

    @JSONField(serialize = false)
    public int getHeight() {
        return height;
    }

    @JSONField(serialize = false)
    public String getMd5() {
        return md5;
    }

    @Override
    public long getObjectId() {
        // Adds width, height and the file path's hashCode to the base id: base 1000, 200 by 100
        // pixels and a path hashing to 5 give 1305; a null path adds nothing.
        long objectId = super.getObjectId() + width + height;
        if (filePath != null)
            objectId += filePath.hashCode();
        return objectId;
    }

    @JSONField(serialize = false)
    public int getSubType() {
        return subType;
    }

    @Override
    @JSONField(serialize = false)
    public String getSummary() {
        // Only the emoji sub-type gets its own summary; default, GIF and any other value show the
        // image summary.
        return subType == IMAGE_MESSAGE_TYPE_EMOJI ? "[表情]" : "[图片]";
    }

    @JSONField(serialize = false)
    public String getUrl() {
        return url;
    }

    @JSONField(serialize = false)
    public int getWidth() {
        return width;
    }

    @Override
    public void setContent(JSONObject object) {
        // A null object leaves every field unchanged. Missing keys give null strings through
        // getString and zeros through getIntValue and getFloatValue.
        if (object != null) {
            url = object.getString("url");
            filePath = object.getString("filePath");
            md5 = object.getString("md5");
            width = object.getIntValue("width");
            height = object.getIntValue("height");
            subType = object.getIntValue("subType");
            displayScale = object.getFloatValue("displayScale");
        }
    }

    public void setDisplayScale(float displayScale) {
        this.displayScale = displayScale;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setSubType(@IMAGE_MESSAGE_TYPE int subType) {
        this.subType = subType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(url);
        dest.writeString(filePath);
        dest.writeString(md5);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(subType);
        dest.writeFloat(displayScale);
    }
}
