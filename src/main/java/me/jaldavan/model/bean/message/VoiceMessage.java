/*
 * Voice clip message with a remote url, a local file path, a duration and played and playing
 * flags. url, filePath, duration and the played flag travel in the JSON content, while the parcel
 * carries all five after the base fields. Getters are marked serialize = false so fastjson skips
 * them when serializing the object, leaving content as their carrier. getInstance and this
 * constructor both set type 2.
 */
package me.jaldavan.model.bean.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

public class VoiceMessage extends Message {

    /**
     * Start as empty strings, but setContent stores null here when the key is absent.
     */
    private String url = "";
    private String filePath = "";
    private int duration;
    private boolean isPlayed;
    /**
     * Parcelled but absent from the JSON content, so it resets to false after a JSON round trip.
     */
    private boolean isPlaying;

    public VoiceMessage() {
        super();
        this.type = Message.MESSAGE_TYPE_VOICE;
    }

    /**
     * Reads in the same order writeToParcel writes, right after the base fields.
     */
    protected VoiceMessage(Parcel in) {
        super(in);
        url = in.readString();
        filePath = in.readString();
        duration = in.readInt();
        isPlayed = in.readByte() != 0;
        isPlaying = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(url);
        dest.writeString(filePath);
        dest.writeInt(duration);
        dest.writeByte((byte) (isPlayed ? 1 : 0));
        dest.writeByte((byte) (isPlaying ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<VoiceMessage> CREATOR = new Parcelable.Creator<VoiceMessage>() {
        @Override
        public VoiceMessage createFromParcel(Parcel in) {
            return new VoiceMessage(in);
        }

        @Override
        public VoiceMessage[] newArray(int size) {
            return new VoiceMessage[size];
        }
    };

    @JSONField(serialize = false)
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @JSONField(serialize = false)
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @JSONField(serialize = false)
    public boolean isPlayed() {
        return isPlayed;
    }

    public void setPlayed(boolean isPlayed) {
        this.isPlayed = isPlayed;
    }

    @JSONField(serialize = false)
    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    @JSONField(serialize = false)
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public JSONObject getContent() {
        JSONObject json = new JSONObject();
        json.put("url", url);
        json.put("filePath", filePath);
        json.put("duration", duration);
        // the played flag is stored under the "isPlaying" key
        json.put("isPlaying", isPlayed);
        return json;
    }

    @Override
    public void setContent(JSONObject json) {
        if (json != null) {
            url = json.getString("url");
            filePath = json.getString("filePath");
            // getIntValue and getBooleanValue give 0 and false for a missing key, unlike getString
            // above, which gives null.
            duration = json.getIntValue("duration");
            isPlayed = json.getBooleanValue("isPlaying");
        }
    }

    @Override
    public String getSummary() {
        return "[语音]";
    }
}
