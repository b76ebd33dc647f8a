/*
 * Parses a raw payment result string made of semicolon-separated key={value} parts into
 * resultStatus, memo and result. It carries the three values as a Parcelable, and toString
 * rebuilds the same key={value} format.
 */
package me.jaldavan.model.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 阿里支付
 */
public class AliPayResult implements Parcelable {

    private String resultStatus;

    private String memo;

    private String result;

    /**
     * Splits on semicolons and matches each part by its key prefix before handing it to gatValue.
     * A null or empty input leaves all three fields null.
     */
    public AliPayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        String[] resultParams = rawResult.split(";");
        for (String resultParam : resultParams) {
            if (resultParam.startsWith("resultStatus")) {
                resultStatus = gatValue(resultParam, "resultStatus");
            }
            if (resultParam.startsWith("result")) {
                result = gatValue(resultParam, "result");
            }
            if (resultParam.startsWith("memo")) {
                memo = gatValue(resultParam, "memo");
            }
        }
    }

    /**
     * Returns the text between the first key={ and the last closing brace of the part. For
     * "memo={B}" the start is 0 + 6 and the end is 7, giving "B".
     */
    private String gatValue(String content, String key) {
        String prefix = key + "={";
        return content.substring(content.indexOf(prefix) + prefix.length(), content.lastIndexOf("}"));
    }

    public String getMemo() {
        return memo;
    }

    public String getResult() {
        return result;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.resultStatus);
        dest.writeString(this.result);
        dest.writeString(this.memo);
    }

    /**
     * Reads resultStatus, result, then memo. This matches writeToParcel, though it differs from
     * the order the fields are declared.
     */
    protected AliPayResult(Parcel in) {
        this.resultStatus = in.readString();
        this.result = in.readString();
        this.memo = in.readString();
    }

    public static final Parcelable.Creator<AliPayResult> CREATOR = new Parcelable.Creator<AliPayResult>() {
        @Override
        public AliPayResult createFromParcel(Parcel source) {
            return new AliPayResult(source);
        }

        @Override
        public AliPayResult[] newArray(int size) {
            return new AliPayResult[size];
        }
    };
}
