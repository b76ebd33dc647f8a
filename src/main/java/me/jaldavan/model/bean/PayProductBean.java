/*
 * A purchasable product holding an id, name, description and three prices, passed between
 * components as a Parcelable. The description field holds JSON text. getDescriptionForAndroid
 * extracts one key from it, while getDescription returns the raw text. The prices are stored as
 * given, and no method derives one from another.
 */
package me.jaldavan.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购买产品
 */
public class PayProductBean implements Parcelable {

    private int id;//产品编号
    private String name;//产品名字
    private String description; //描述
    private float originalPrice;//原价
    private float price;//现价 实际价格
    /**
     * Stored independently, not computed from price here.
     */
    private float dayPrice;//日均金额

    protected PayProductBean(Parcel in) {
        id = in.readInt();
        name = in.readString();
        description = in.readString();
        originalPrice = in.readFloat();
        price = in.readFloat();
        dayPrice = in.readFloat();
    }

    public static final Creator<PayProductBean> CREATOR = new Creator<PayProductBean>() {
        @Override
        public PayProductBean createFromParcel(Parcel in) {
            return new PayProductBean(in);
        }

        @Override
        public PayProductBean[] newArray(int size) {
            return new PayProductBean[size];
        }
    };

    public PayProductBean() {
        
    }

    public float getDayPrice() {
        return dayPrice;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns null for a null description. Otherwise it parses the text as JSON and returns the
     * "othDescription" value. A missing key yields "" because optString defaults to empty. Text
     * that is not a JSON object prints a stack trace and also yields "", so callers cannot tell a
     * parse failure from an empty value.
     */
    public String getDescriptionForAndroid() {
        if (description == null) {
            return null;
        } else {
            String description = "";
            try {
                JSONObject jsonObject = new JSONObject(this.description);
                description = jsonObject.optString("othDescription");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return description;
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getOriginalPrice() {
        return originalPrice;
    }

    public float getPrice() {
        return price;
    }

    public void setDayPrice(float dayPrice) {
        this.dayPrice = dayPrice;
    }

    /**
     * Unlike the other setters, this returns this so it can be chained.
     */
    public PayProductBean setDescription(String description) {
        this.description = description;
        return this;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOriginalPrice(float originalPrice) {
        this.originalPrice = originalPrice;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor: int, string, string, then three floats.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeFloat(originalPrice);
        dest.writeFloat(price);
        dest.writeFloat(dayPrice);
    }
}
