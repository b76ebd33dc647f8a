/*
 * Parcelable holder for a degree entry: degree, degreeType, number and state integers plus school
 * and name strings, each with a getter and setter. The object is written to and read from a Parcel
 * field by field, in one fixed order.
 */
package me.jaldavan.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 学历与证书
 */
public class DegreeBean implements Parcelable {

    /**
     * Starts at -1 rather than 0, so a bean made with the no-argument constructor reports -1 until
     * setDegree is called. A parcelled copy keeps whatever value was written.
     */
    private int degree = -1;
    private int degreeType;
    private int number;
    private String school;
    private int state;


    private String name;

    public DegreeBean() {
    }

    public int getDegree() {
        return degree;
    }

    public int getDegreeType() {
        return degreeType;
    }

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    public String getSchool() {
        return school;
    }

    public int getState() {
        return state;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }

    public void setDegreeType(int degreeType) {
        this.degreeType = degreeType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.degree);
        dest.writeInt(this.degreeType);
        dest.writeInt(this.number);
        dest.writeString(this.school);
        dest.writeInt(this.state);
        dest.writeString(this.name);
    }

    /**
     * Reads the six fields in exactly the order writeToParcel writes them, mixing ints and
     * strings. Any mismatch would read a string slot as an int, shifting every later field.
     */
    protected DegreeBean(Parcel in) {
        this.degree = in.readInt();
        this.degreeType = in.readInt();
        this.number = in.readInt();
        this.school = in.readString();
        this.state = in.readInt();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<DegreeBean> CREATOR = new Parcelable.Creator<DegreeBean>() {
        @Override
        public DegreeBean createFromParcel(Parcel source) {
            return new DegreeBean(source);
        }

        @Override
        public DegreeBean[] newArray(int size) {
            return new DegreeBean[size];
        }
    };
}
