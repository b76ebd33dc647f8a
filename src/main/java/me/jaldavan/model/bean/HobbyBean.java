/*
 * A selectable hobby entry with a name, a cover URL and a description, filled through several
 * aliased setters. Parcelling writes the BaseSelectedBean part first and then the three strings.
 * The Parcel constructor reads them back in that order.
 */
package me.jaldavan.model.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.alibaba.fastjson.annotation.JSONField;

import me.jaldavan.model.bean.common.BaseSelectedBean;

public class HobbyBean extends BaseSelectedBean implements Parcelable {

    private String name = "";
    private String coverUrl;
    private String describe;

    public HobbyBean() {
    }

    protected HobbyBean(Parcel in) {
        super(in);
        name = in.readString();
        coverUrl = in.readString();
        describe = in.readString();
    }

    public static final Creator<HobbyBean> CREATOR = new Creator<HobbyBean>() {
        @Override
        public HobbyBean createFromParcel(Parcel in) {
            return new HobbyBean(in);
        }

        @Override
        public HobbyBean[] newArray(int size) {
            return new HobbyBean[size];
        }
    };

    /**
     * Compares only name, coverUrl and describe, and nothing from BaseSelectedBean. Two hobbies
     * that differ only in inherited state are therefore equal. hashCode uses the same three
     * fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HobbyBean)) return false;

        HobbyBean hobbyBean = (HobbyBean) o;

        if (name != null ? !name.equals(hobbyBean.name) : hobbyBean.name != null) return false;
        if (coverUrl != null ? !coverUrl.equals(hobbyBean.coverUrl) : hobbyBean.coverUrl != null)
            return false;
        return describe != null ? describe.equals(hobbyBean.describe) : hobbyBean.describe == null;

    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getDescribe() {
        return describe;
    }

    public String getName() {

        return name;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (coverUrl != null ? coverUrl.hashCode() : 0);
        result = 31 * result + (describe != null ? describe.hashCode() : 0);
        return result;
    }

    @Keep
    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    @Keep
    public HobbyBean setDescribe(@NonNull String describe) {
        this.describe = describe;
        return this;
    }

    @Keep
    public void setName(String name) {
        // A null name becomes 未知, so neither this setter nor setTitle leaves name null.
        this.name = name == null ? "未知" : name;
    }

    @Keep
    @JSONField(name = "pic")
    public void setPic(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    /**
     * Alias of setDescribe; whichever runs last wins.
     */
    @Keep
    public HobbyBean setSubjectCast(@NonNull String describe) {
        this.describe = describe;
        return this;
    }

    @Keep
    public void setTitle(String title) {
        this.name = title == null ? "未知" : title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // super comes first because the Parcel constructor calls super(in) before reading these
        // fields.
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(coverUrl);
        dest.writeString(describe);
    }
}
