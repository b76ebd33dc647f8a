/*
 * Tracks registration steps as four boolean flags, an identity-check state and an appeal message,
 * carried between components as a Parcelable. getIdCardState falls back to the idCard flag while
 * the state is still at its -1000 default. isStepComplete requires the stored state to be 1 plus
 * the pay and updateInfo flags.
 */
package me.jaldavan.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class RegStep implements Parcelable {

    private boolean idCard;//身份证认证
    private boolean password;//密码设置
    private boolean pay;//支付认证
    private boolean updateInfo;//完善资料
    /**
     * -1000 is the value getIdCardState treats as never set.
     */
    private int idCardState = -1000;//身份认证状态 1:审核通过
    private String msg;//申诉信息

    protected RegStep(Parcel in) {
        // Booleans travel as bytes: 1 for true, 0 for false. Any non-zero byte reads back as true.
        idCard = in.readByte() != 0;
        password = in.readByte() != 0;
        pay = in.readByte() != 0;
        updateInfo = in.readByte() != 0;
        idCardState = in.readInt();
        msg = in.readString();
    }

    public static final Creator<RegStep> CREATOR = new Creator<RegStep>() {
        @Override
        public RegStep createFromParcel(Parcel in) {
            return new RegStep(in);
        }

        @Override
        public RegStep[] newArray(int size) {
            return new RegStep[size];
        }
    };

    public RegStep() {
        
    }

    public int getIdCardState() {
        // While the state is unset, the boolean flag stands in. For example, idCard true gives 1
        // and idCard false gives 0. Any explicitly set state, including 0 or a negative value, is
        // returned as is.
        if (idCardState == -1000) {
            return idCard ? 1 : 0;
        }
        return idCardState;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isIdCard() {
        return idCard;
    }

    public boolean isPassword() {
        return password;
    }

    public boolean isPay() {
        return pay;
    }

    public boolean isStepComplete() {
        // This reads the field rather than getIdCardState, so a state still at -1000 gives false
        // even when idCard is true. The password flag plays no part.
        return idCardState == 1 && pay && updateInfo;
    }

    public boolean isUpdateInfo() {
        return updateInfo;
    }

    public void setIdCard(boolean idCard) {
        this.idCard = idCard;
    }

    public void setIdCardState(int state) {
        this.idCardState = state;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }

    @Deprecated
    public void setPay(boolean pay) {
        this.pay = pay;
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
        dest.writeByte((byte) (idCard ? 1 : 0));
        dest.writeByte((byte) (password ? 1 : 0));
        dest.writeByte((byte) (pay ? 1 : 0));
        dest.writeByte((byte) (updateInfo ? 1 : 0));
        dest.writeInt(idCardState);
        dest.writeString(msg);
    }
}
