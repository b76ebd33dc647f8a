/*
 * An identity-document record holding two file references, an address, a card type, birth date
 * parts, sex, a name and an id number. It is Parcelable with matched read and write orders. The
 * birth date is stored as three ints and rendered on demand by two formatting getters, one compact
 * and one dotted. bornYear equal to 0 makes both getters return an empty string.
 */
package me.jaldavan.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class PassportBean implements Parcelable {

    /**
     * The strings start as "", idCardTypeTemp and sex start at -1, and the birth date parts start
     * at 0 until set.
     */
    private String file1 = "";
    private String file2 = "";
    private String address = "";
    private int idCardTypeTemp = -1;

    private int bornYear;
    private int bornMonth;
    private int borndate;
    private int sex = -1;
    private String name = "";
    private String idCard = "";

    /**
     * Reads in the same order writeToParcel writes. A field added to one side without the other
     * shifts every later value.
     */
    protected PassportBean(Parcel in) {
        file1 = in.readString();
        file2 = in.readString();
        address = in.readString();
        idCardTypeTemp = in.readInt();
        bornYear = in.readInt();
        bornMonth = in.readInt();
        borndate = in.readInt();
        sex = in.readInt();
        name = in.readString();
        idCard = in.readString();
    }

    public static final Creator<PassportBean> CREATOR = new Creator<PassportBean>() {
        @Override
        public PassportBean createFromParcel(Parcel in) {
            return new PassportBean(in);
        }

        @Override
        public PassportBean[] newArray(int size) {
            return new PassportBean[size];
        }
    };

    public PassportBean() {
        
    }

    public String getAddress() {
        return address;
    }

    public int getBornMonth() {
        return bornMonth;
    }

    /**
     * Returns yyyyMMdd; for example, year 1990, month 3 and day 7 give "19900307". A bornYear of 0
     * returns "" whatever the month and day hold. Locale.US keeps the digits ASCII. Month and day
     * are printed as stored, with no range check.
     */
    public String getBornTime() {
        if (bornYear == 0) {
            return "";
        } else {
            //yyyyMMdd
            return String.format(Locale.US, "%04d%02d%02d", bornYear, bornMonth, borndate);
        }
    }

    /**
     * Same date as getBornTime but dotted, so the example gives "1990.03.07". The default locale
     * is used here, so the digits follow the device locale and may not be ASCII. Use getBornTime
     * where a fixed machine format is needed.
     */
    public String getBornTimeFormat() {
        if (bornYear == 0) {
            return "";
        } else {
            //yyyy.MM.dd
            return String.format(Locale.getDefault(), "%04d.%02d.%02d", bornYear, bornMonth, borndate);
        }
    }

    public int getBornYear() {
        return bornYear;
    }

    public int getBorndate() {
        return borndate;
    }

    public String getFile1() {
        return file1;
    }

    public String getFile2() {
        return file2;
    }

    public String getIdCard() {
        return idCard;
    }

    public int getIdCardTypeTemp() {
        return idCardTypeTemp;
    }

    public String getName() {
        return name;
    }

    public int getSex() {
        return sex;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBornMonth(int bornMonth) {
        this.bornMonth = bornMonth;
    }

    public void setBornYear(int bornYear) {
        this.bornYear = bornYear;
    }

    public void setBorndate(int borndate) {
        this.borndate = borndate;
    }

    public void setFile1(String file1) {
        this.file1 = file1;
    }

    public void setFile2(String file2) {
        this.file2 = file2;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public void setIdCardTypeTemp(int idCardTypeTemp) {
        this.idCardTypeTemp = idCardTypeTemp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly.
        dest.writeString(file1);
        dest.writeString(file2);
        dest.writeString(address);
        dest.writeInt(idCardTypeTemp);
        dest.writeInt(bornYear);
        dest.writeInt(bornMonth);
        dest.writeInt(borndate);
        dest.writeInt(sex);
        dest.writeString(name);
        dest.writeString(idCard);
    }
}
