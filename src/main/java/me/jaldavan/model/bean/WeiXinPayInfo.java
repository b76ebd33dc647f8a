/*
 * Carries the seven string fields of a WeChat Pay request, maps them to the server's lowercase
 * JSON keys through fastjson annotations, and moves them between Android components as a Parcel.
 */
package me.jaldavan.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The WeChat Pay request that the server returns as "payInfo" of a charge order; its fields fill
 * the SDK's PayReq.
 */
public class WeiXinPayInfo implements Parcelable {

    public static final Creator<WeiXinPayInfo> CREATOR = new Creator<WeiXinPayInfo>() {
        @Override
        public WeiXinPayInfo createFromParcel(Parcel in) {
            return new WeiXinPayInfo(in);
        }

        @Override
        public WeiXinPayInfo[] newArray(int size) {
            return new WeiXinPayInfo[size];
        }
    };

    private String appId;
    private String partnerId;
    private String prepayId;
    private String packageValue;
    private String nonceStr;
    private String timeStamp;
    private String sign;

    public WeiXinPayInfo() {
    }

    /**
     * Reads the seven strings in exactly the order writeToParcel writes them; adding a field means
     * adding it at the same place in both.
     */
    protected WeiXinPayInfo(Parcel in) {
        appId = in.readString();
        partnerId = in.readString();
        prepayId = in.readString();
        packageValue = in.readString();
        nonceStr = in.readString();
        timeStamp = in.readString();
        sign = in.readString();
    }

    /**
     * The annotation sits on both getter and setter so parsing and serializing use the same key
     * "appid" rather than the property name "appId".
     */
    @JSONField(name = "appid")
    public String getAppId() {
        return appId;
    }

    @JSONField(name = "appid")
    public void setAppId(String appId) {
        this.appId = appId;
    }

    @JSONField(name = "partnerid")
    public String getPartnerId() {
        return partnerId;
    }

    @JSONField(name = "partnerid")
    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    @JSONField(name = "prepayid")
    public String getPrepayId() {
        return prepayId;
    }

    @JSONField(name = "prepayid")
    public void setPrepayId(String prepayId) {
        this.prepayId = prepayId;
    }

    /**
     * "package" is a reserved word in Java, so the property is named packageValue and mapped back
     * to the JSON key here.
     */
    @JSONField(name = "package")
    public String getPackageValue() {
        return packageValue;
    }

    @JSONField(name = "package")
    public void setPackageValue(String packageValue) {
        this.packageValue = packageValue;
    }

    @JSONField(name = "noncestr")
    public String getNonceStr() {
        return nonceStr;
    }

    @JSONField(name = "noncestr")
    public void setNonceStr(String nonceStr) {
        this.nonceStr = nonceStr;
    }

    /**
     * Held as a String rather than a number, so it is passed on without conversion.
     */
    @JSONField(name = "timestamp")
    public String getTimeStamp() {
        return timeStamp;
    }

    @JSONField(name = "timestamp")
    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Without an annotation fastjson uses the property name, which already matches the key "sign".
     */
    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(partnerId);
        dest.writeString(prepayId);
        dest.writeString(packageValue);
        dest.writeString(nonceStr);
        dest.writeString(timeStamp);
        dest.writeString(sign);
    }
}
