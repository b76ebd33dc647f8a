/*
 * A mate-preference record of twelve int criteria covering age, height and weight ranges,
 * birthplace, smoking, drinking, single-child status, income and degree. It can be moved between
 * Android components as a Parcelable. The Parcel constructor and writeToParcel form a matched pair
 * that must list the fields in the same order. The getters and setters only read and write the
 * fields, and nothing ties one field to another.
 */
package me.jaldavan.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class MateStandardBean implements Parcelable{

    /**
     * Each criterion starts at -1, and a bean made with the no-argument constructor keeps that
     * value until a setter replaces it. A bean rebuilt from a Parcel instead takes whatever ints
     * were written.
     */
    private int maxAge = -1;
    private int minAge = -1;
    private int birthPlace = -1;
    private int smoke = -1;
    private int drink = -1;
    private int maxHeight = -1;
    private int minHeight = -1;
    private int maxWeight = -1;
    private int minWeight = -1;

    private int singleChild = -1;
    private int income = -1;
    private int degree = -1;

    /**
     * Reads the twelve ints in exactly the order writeToParcel writes them. The parcel carries no
     * field names, so swapping two reads here, or two writes below, silently moves values between
     * fields; for example, minAge would receive maxAge.
     */
    protected MateStandardBean(Parcel in) {
        maxAge = in.readInt();
        minAge = in.readInt();
        birthPlace = in.readInt();
        smoke = in.readInt();
        drink = in.readInt();
        maxHeight = in.readInt();
        minHeight = in.readInt();
        maxWeight = in.readInt();
        minWeight = in.readInt();
        singleChild = in.readInt();
        income = in.readInt();
        degree = in.readInt();
    }

    /**
     * Android uses this to rebuild beans from a Parcel. newArray only allocates an array of the
     * given size, filled with nulls.
     */
    public static final Creator<MateStandardBean> CREATOR = new Creator<MateStandardBean>() {
        @Override
        public MateStandardBean createFromParcel(Parcel in) {
            return new MateStandardBean(in);
        }

        @Override
        public MateStandardBean[] newArray(int size) {
            return new MateStandardBean[size];
        }
    };

    public MateStandardBean() {
        
    }

    public int getBirthPlace() {
        return birthPlace;
    }

    public int getDegree() {
        return degree;
    }

    public int getDrink() {
        return drink;
    }

    public int getIncome() {
        return income;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMaxWeight() {
        return maxWeight;
    }

    public int getMinAge() {
        return minAge;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getMinWeight() {
        return minWeight;
    }

    public int getSingleChild() {
        return singleChild;
    }

    public int getSmoke() {
        return smoke;
    }

    /**
     * Each setter stores the value as given. Nothing checks that a min stays at or below its max,
     * or that a value is non-negative.
     */
    public void setBirthPlace(int birthPlace) {
        this.birthPlace = birthPlace;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }

    public void setDrink(int drink) {
        this.drink = drink;
    }

    public void setIncome(int income) {
        this.income = income;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setMaxWeight(int maxWeight) {
        this.maxWeight = maxWeight;
    }

    public void setMinAge(int minAge) {
        this.minAge = minAge;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public void setMinWeight(int minWeight) {
        this.minWeight = minWeight;
    }

    public void setSingleChild(int singleChild) {
        this.singleChild = singleChild;
    }

    public void setSmoke(int smoke) {
        this.smoke = smoke;
    }

    /**
     * Returns 0 because only plain ints are written and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must mirror the Parcel constructor, so a new field has to be appended at the
        // same position in both.
        dest.writeInt(maxAge);
        dest.writeInt(minAge);
        dest.writeInt(birthPlace);
        dest.writeInt(smoke);
        dest.writeInt(drink);
        dest.writeInt(maxHeight);
        dest.writeInt(minHeight);
        dest.writeInt(maxWeight);
        dest.writeInt(minWeight);
        dest.writeInt(singleChild);
        dest.writeInt(income);
        dest.writeInt(degree);
    }
}
