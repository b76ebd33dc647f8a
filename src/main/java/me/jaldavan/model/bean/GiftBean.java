/*
 * Describes one gift and converts it to and from fastjson objects and Parcels. Unset id, price,
 * state and vip hold -1. getGifJSON leaves out most unset or empty fields, and setGift overwrites
 * only fields whose keys are present. receivedCount uses the JSON name count. receivedCount and
 * buyIds go through the Parcel but not through getGifJSON or setGift. Identity is the id alone.
 */
package me.jaldavan.model.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 礼物数据结构
 */
public class GiftBean implements Parcelable, Serializable {

    private long createTime;
    private String gifUrl = "";
    private String iconUrl = "";
    /**
     * -1 marks an unset value for id, price, state and vip; getGifJSON skips id, price and vip
     * when they hold -1.
     */
    private int id = -1;
    private String name;
    private float price = -1f;
    private int state = -1;
    private int vip = -1;

    private List<Integer> buyIds;

    private int receivedCount;

    public GiftBean() {
    }

    protected GiftBean(Parcel in) {
        createTime = in.readLong();
        gifUrl = in.readString();
        iconUrl = in.readString();
        id = in.readInt();
        name = in.readString();
        price = in.readFloat();
        state = in.readInt();
        vip = in.readInt();
        receivedCount = in.readInt();
        buyIds = new ArrayList<>();
        // readList fills this freshly created list, so buyIds is never null after unparcelling,
        // even when null was written.
        in.readList(buyIds, Integer.class.getClassLoader());
    }

    public static final Creator<GiftBean> CREATOR = new Creator<GiftBean>() {
        @Override
        public GiftBean createFromParcel(Parcel in) {
            return new GiftBean(in);
        }

        @Override
        public GiftBean[] newArray(int size) {
            return new GiftBean[size];
        }
    };

    /**
     * Equality and hashCode use only id. Two gifts with the same id are equal even if every other
     * field differs, and every gift still at id -1 equals every other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GiftBean giftBean = (GiftBean) o;

        return id == giftBean.id;

    }

    public List<Integer> getBuyIds() {
        return buyIds;
    }

    public long getCreateTime() {
        return createTime;
    }

    public JSONObject getGifJSON() {
        JSONObject jsonObject = new JSONObject();
        if (createTime > 0) {
            jsonObject.put("createTime", createTime);
        }
        if (!TextUtils.isEmpty(gifUrl)) {
            jsonObject.put("gifUrl", gifUrl);
        }
        if (!TextUtils.isEmpty(iconUrl)) {
            jsonObject.put("iconUrl", iconUrl);
        }
        if (name != null) {
            jsonObject.put("name", name);
        }
        if (id != -1) {
            jsonObject.put("id", id);
        }
        if (vip != -1) {
            jsonObject.put("vip", vip);
        }
        // This is an exact float comparison, so only -1f itself counts as unset.
        if (price != -1f) {
            jsonObject.put("price", price);
        }
        // state is always included, even at -1.
        jsonObject.put("state", state);

        return jsonObject;

    }

    public String getGifUrl() {
        return gifUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getPrice() {
        return price;
    }

    /**
     * fastjson reads and writes this value under the key count rather than receivedCount.
     */
    @JSONField(name = "count")
    public int getReceivedCount() {
        return receivedCount;
    }

    public int getState() {
        return state;
    }

    public int getVip() {
        return vip;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Only vip == 1 counts; the unset -1 and any other value do not.
     */
    public boolean isNeedVip() {
        return vip == 1;
    }

    public GiftBean setBuyIds(List<Integer> buyIds) {
        this.buyIds = buyIds;
        return this;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setGifUrl(String gifUrl) {
        this.gifUrl = gifUrl;
    }

    @Keep
    public GiftBean setGift(JSONObject object) {
        if (object != null) {
            if (object.containsKey("createTime")) {
                createTime = object.getLong("createTime");
            }
            if (object.containsKey("gifUrl")) {
                gifUrl = object.getString("gifUrl");
            }
            if (object.containsKey("iconUrl")) {
                iconUrl = object.getString("iconUrl");
            }
            if (object.containsKey("id")) {
                id = object.getIntValue("id");
            }
            if (object.containsKey("name")) {
                name = object.getString("name");
            }
            if (object.containsKey("price")) {
                price = object.getFloatValue("price");
            }
            if (object.containsKey("state")) {
                state = object.getIntValue("state");
            }
            if (object.containsKey("vip")) {
                vip = object.getIntValue("vip");
            }
        }
        return this;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    @Keep
    @JSONField(name = "count")
    public GiftBean setReceivedCount(int receivedCount) {
        this.receivedCount = receivedCount;
        return this;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setVip(int vip) {
        this.vip = vip;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor field for field.
        dest.writeLong(createTime);
        dest.writeString(gifUrl);
        dest.writeString(iconUrl);
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeFloat(price);
        dest.writeInt(state);
        dest.writeInt(vip);
        dest.writeInt(receivedCount);
        dest.writeList(buyIds);
    }
}
