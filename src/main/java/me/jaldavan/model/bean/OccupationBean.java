/*
 * A tree of occupation names: each node holds a name and an optional list of child nodes of the
 * same type. parseJson builds the tree by recursing into each "child" array. Parcelling walks the
 * same tree through writeTypedList and createTypedArrayList. Equality and hashing look only at a
 * node's own name.
 */
package me.jaldavan.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OccupationBean implements Parcelable {

    private String name;
    private ArrayList<OccupationBean> child;

    protected OccupationBean(Parcel in) {
        name = in.readString();
        // createTypedArrayList with this same CREATOR rebuilds every nested level recursively. It
        // pairs with writeTypedList, and a null list that was written comes back as null.
        child = in.createTypedArrayList(CREATOR);
    }

    public static final Creator<OccupationBean> CREATOR = new Creator<OccupationBean>() {
        @Override
        public OccupationBean createFromParcel(Parcel in) {
            return new OccupationBean(in);
        }

        @Override
        public OccupationBean[] newArray(int size) {
            return new OccupationBean[size];
        }
    };

    public OccupationBean() {
        
    }

    public ArrayList<OccupationBean> getChild() {
        return child;
    }

    public String getName() {
        return name;
    }

    public void parseJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            // The current name serves as the fallback, so a JSON object without "name" leaves the
            // existing name in place.
            name = jsonObject.optString("name", name);
            if (!jsonObject.isNull("child")) {
                JSONArray childJson = jsonObject.optJSONArray("child");
                if (childJson != null) {
                    int size = childJson.length();
                    // child is replaced only by a non-empty array. A missing, null or empty
                    // "child" leaves any existing child list untouched.
                    if (size > 0) {
                        ArrayList<OccupationBean> occupationBeanList = new ArrayList<>();
                        for (int i = 0; i < size; i++) {
                            OccupationBean occupationBean = new OccupationBean();
                            // Each element is cast to JSONObject. A null element reaches
                            // parseJson(null), which does nothing, so a node with a null name is
                            // still added. An element of another type throws ClassCastException.
                            occupationBean.parseJson((JSONObject) childJson.opt(i));
                            occupationBeanList.add(occupationBean);
                        }
                        setChild(occupationBeanList);
                    }
                }
            }
        }
    }

    public void setChild(ArrayList<OccupationBean> child) {
        this.child = child;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "OccupationBean{" +
                "name='" + name + '\'' +
                ", child=" + child +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeTypedList(child);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        OccupationBean otherBean = (OccupationBean) o;

        // Two nodes are equal when their names match, or when both names are null, whatever their
        // children hold. hashCode below depends on the name alone, so the two stay consistent.
        return name != null ? name.equals(otherBean.name) : otherBean.name == null;

    }

    @Override
    public int hashCode() {
        int result = 0;
        // With result starting at 0, this equals the name's hashCode, or 0 for a null name.
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
