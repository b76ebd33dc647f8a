/*
 * A tree of districts, where each node has an id, a name and an optional list of child districts.
 * The tree is built recursively from JSON and passed between components as a Parcelable. Identity
 * is the id alone, so two nodes with the same id but different names count as equal in sets and
 * maps.
 */
package me.jaldavan.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DistrictBean implements Parcelable {

    private int id;
    private String name;
    private ArrayList<DistrictBean> child;

    public DistrictBean() {
    }

    public DistrictBean(int id) {
        this.id = id;
    }

    public ArrayList<DistrictBean> getChild() {
        return child;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * A missing id or name keeps the current value as its fallback. A child array that is absent,
     * null or empty leaves child unchanged. Otherwise each element is parsed into a new
     * DistrictBean, recursing to any depth, and the built list replaces child as a whole.
     */
    public void parseJson(JSONObject json) {
        if (json != null) {
            id = json.optInt("id", id);
            name = json.optString("name", name);

            if (!json.isNull("child")) {
                JSONArray array = json.optJSONArray("child");
                if (array != null && array.length() > 0) {
                    int len = array.length();
                    if (len > 0) {
                        ArrayList<DistrictBean> beans = new ArrayList<>();
                        for (int i = 0; i < len; i++) {
                            DistrictBean districtBean = new DistrictBean();
                            districtBean.parseJson((JSONObject) array.opt(i));
                            beans.add(districtBean);
                        }
                        setChild(beans);
                    }
                }
            }
        }
    }

    public void setChild(ArrayList<DistrictBean> child) {
        this.child = child;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Gives an empty string rather than null when name is unset.
        return name != null ? name : "";
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses id alone, and hashCode follows the same id.
        return !(o == null || !(o instanceof DistrictBean)) && id == ((DistrictBean) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        // Each child is written as a Parcelable value, so the whole subtree below this node goes
        // into the parcel.
        dest.writeList(this.child);
    }

    /**
     * child is always a new list here, so an unparcelled node never has a null child list, even
     * when the original had none.
     */
    protected DistrictBean(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.child = new ArrayList<>();
        in.readList(this.child, DistrictBean.class.getClassLoader());
    }

    public static final Parcelable.Creator<DistrictBean> CREATOR = new Parcelable.Creator<DistrictBean>() {
        @Override
        public DistrictBean createFromParcel(Parcel source) {
            return new DistrictBean(source);
        }

        @Override
        public DistrictBean[] newArray(int size) {
            return new DistrictBean[size];
        }
    };
}
