/*
 * Node of a tree of occupation names read from JSON, where each object has a 'name' and an
 * optional 'child' array of the same shape. parseJson fills this node and recursively builds one
 * new Occupation per array element. Equality and hash code use only the name, so nodes with
 * different children compare equal.
 */
package me.jaldavan.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Occupation {

    private ArrayList<Occupation> child;

    private String name;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Occupation that = (Occupation) o;

        return name != null ? name.equals(that.name) : that.name == null;

    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    public ArrayList<Occupation> getChild() {
        return child;
    }

    public void setChild(ArrayList<Occupation> child) {
        this.child = child;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Occupation{" +
                "name='" + name + '\'' +
                ", child=" + child +
                '}';
    }

    public void parseJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            // A missing 'name' key keeps the current value.
            name = jsonObject.optString("name", name);
            if (!jsonObject.isNull("child")) {
                JSONArray jsonArray = jsonObject.optJSONArray("child");
                // An empty or non-array 'child' leaves the existing child list untouched, possibly
                // null.
                if (jsonArray != null && jsonArray.length() > 0) {
                    ArrayList<Occupation> list = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Occupation occupation = new Occupation();
                        // A null element leaves the new node unfilled, so an Occupation with no
                        // name is added; a non-object element throws ClassCastException.
                        occupation.parseJson((JSONObject) jsonArray.opt(i));
                        list.add(occupation);
                    }
                    this.setChild(list);
                }

            }
        }
    }
}
