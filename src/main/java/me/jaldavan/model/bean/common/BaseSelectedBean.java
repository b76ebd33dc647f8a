/*
 * Holds one selection flag and passes it across Android Parcels as a single byte, so the selected
 * state survives being handed between components.
 */
package me.jaldavan.model.bean.common;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseSelectedBean implements Parcelable {

    public static final Creator<BaseSelectedBean> CREATOR = new Creator<BaseSelectedBean>() {
        @Override
        public BaseSelectedBean createFromParcel(Parcel in) {
            return new BaseSelectedBean(in);
        }

        @Override
        public BaseSelectedBean[] newArray(int size) {
            return new BaseSelectedBean[size];
        }
    };
    private boolean isSelected;

    public BaseSelectedBean() {

    }

    protected BaseSelectedBean(Parcel in) {
        // Any nonzero byte reads back as true, and writeToParcel only ever writes 1 or 0.
        isSelected = in.readByte() != 0;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This must stay the only write, because the Parcel constructor reads exactly one byte.
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }
}
