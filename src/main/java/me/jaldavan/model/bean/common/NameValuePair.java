/*
 * Pairs a parameter name with its text value; both fields are final, so an instance never changes
 * after construction and can be parcelled across components.
 */
package me.jaldavan.model.bean.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One request parameter: a name and its value as text. Numbers and flags are stored in their
 * decimal / "true"/"false" form; a null value stays null.
 */
public class NameValuePair implements Parcelable {

    public static final Creator<NameValuePair> CREATOR = new Creator<NameValuePair>() {
        @Override
        public NameValuePair createFromParcel(Parcel in) {
            return new NameValuePair(in);
        }

        @Override
        public NameValuePair[] newArray(int size) {
            return new NameValuePair[size];
        }
    };

    private final String name;
    private final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public NameValuePair(String name, Object value) {
        // Converts with String.valueOf, so new NameValuePair("page", 2) stores "2" and
        // Boolean.TRUE stores "true"; a null Object is kept as null rather than turned into the
        // text "null".
        this(name, value == null ? null : String.valueOf(value));
    }

    protected NameValuePair(Parcel in) {
        name = in.readString();
        value = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    @Override
    public String toString() {
        // A null value prints through string concatenation, so a pair named page with a null value
        // gives "page=null".
        return name + "=" + value;
    }
}
