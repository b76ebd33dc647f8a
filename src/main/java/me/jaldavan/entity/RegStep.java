/*
 * Holds four independent boolean flags, idCard, password, pay and updateInfo, and carries them
 * through a Parcel as one byte each.
 */
package me.jaldavan.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 注册步骤
 */

public class RegStep implements Parcelable {
    private boolean idCard;
    private boolean password;
    private boolean pay;
    private boolean updateInfo;

    public boolean isIdCard() {
        return idCard;
    }

    public void setIdCard(boolean idCard) {
        this.idCard = idCard;
    }

    public boolean isPassword() {
        return password;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }

    public boolean isPay() {
        return pay;
    }

    public void setPay(boolean pay) {
        this.pay = pay;
    }

    public boolean isUpdateInfo() {
        return updateInfo;
    }

    public void setUpdateInfo(boolean updateInfo) {
        this.updateInfo = updateInfo;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 1 for true and 0 for false in the order idCard, password, pay, updateInfo; the
        // Parcel constructor must read in this same order or the flags swap.
        dest.writeByte(this.idCard ? (byte) 1 : (byte) 0);
        dest.writeByte(this.password ? (byte) 1 : (byte) 0);
        dest.writeByte(this.pay ? (byte) 1 : (byte) 0);
        dest.writeByte(this.updateInfo ? (byte) 1 : (byte) 0);
    }

    public RegStep() {
    }

    protected RegStep(Parcel in) {
        // Any nonzero byte reads as true.
        this.idCard = in.readByte() != 0;
        this.password = in.readByte() != 0;
        this.pay = in.readByte() != 0;
        this.updateInfo = in.readByte() != 0;
    }

    /**
     * Android uses CREATOR to rebuild a RegStep from a Parcel; it delegates to the protected
     * constructor and sizes arrays for newArray.
     */
    public static final Parcelable.Creator<RegStep> CREATOR = new Parcelable.Creator<RegStep>() {
        @Override
        public RegStep createFromParcel(Parcel source) {
            return new RegStep(source);
        }

        @Override
        public RegStep[] newArray(int size) {
            return new RegStep[size];
        }
    };
}
