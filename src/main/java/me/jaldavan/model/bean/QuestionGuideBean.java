package me.jaldavan.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import me.jaldavan.model.bean.protocol.ModelId;

/**
 * One entry of the FAQ list (settings / question guide): its id, which opens the FAQ page, its
 * title and its server time, by which the list pages.
 */
public class QuestionGuideBean implements Parcelable, ModelId {

    public static final Creator<QuestionGuideBean> CREATOR = new Creator<QuestionGuideBean>() {
        @Override
        public QuestionGuideBean createFromParcel(Parcel in) {
            return new QuestionGuideBean(in);
        }

        @Override
        public QuestionGuideBean[] newArray(int size) {
            return new QuestionGuideBean[size];
        }
    };

    private long id;
    private String title;
    private long actionTime;

    public QuestionGuideBean() {
    }

    protected QuestionGuideBean(Parcel in) {
        id = in.readLong();
        title = in.readString();
        actionTime = in.readLong();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Server time of the entry; the list pages by the last loaded entry's value.
     */
    public long getActionTime() {
        return actionTime;
    }

    public void setActionTime(long actionTime) {
        this.actionTime = actionTime;
    }

    @Override
    public long getObjectId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeLong(actionTime);
    }
}
