/*
 * Holds a set of user search filters: age and height ranges, income, district, birth place,
 * constellation, degree, and three yes/no requirements. It turns them into request parameters and
 * into a readable summary. Every int field uses a sentinel for "not set", which is -1 everywhere
 * except district, where it is 0; invalid() reports whether all fields are still at these
 * defaults. setRequestParam and string() each apply their own checks to decide which values count
 * as set. The class also supports copying, value equality and passing through a Parcel.
 */
package me.jaldavan.model.event;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;
import android.text.TextUtils;

import java.util.ArrayList;

import me.jaldavan.model.bean.common.NameValuePair;
import me.jaldavan.model.bean.protocol.IRequestParam;
import me.jaldavan.util.UserDataUtils;

@Keep
public class UserFilterEvent implements Parcelable,IRequestParam {
	/**
	 * -1 means unset; the min/max pairs are used only when max is greater than min.
	 */
	private int maxAge = -1;
	private int minAge = -1;
	private int maxHeight = -1;
	private int minHeight = -1;
	private int income = -1;
	/**
	 * Unset is 0 here, not -1; setRequestParam sends any value above 0, while string() shows only
	 * values from 1000 up.
	 */
	private int district = 0;
	private int birthPlace = -1;
	private int constellation = -1;
	private int degree = -1;
	private boolean hasHouse = false;
	private boolean hasCar = false;
	private boolean hasVideo = false;

	public UserFilterEvent() {

	}

	/**
	 * Reads the nine ints and then the three booleans as bytes, in the same order writeToParcel
	 * writes them; the two must always change together.
	 */
	protected UserFilterEvent(Parcel in) {
		maxAge = in.readInt();
		minAge = in.readInt();
		maxHeight = in.readInt();
		minHeight = in.readInt();
		income = in.readInt();
		district = in.readInt();
		birthPlace = in.readInt();
		constellation = in.readInt();
		degree = in.readInt();
		hasHouse = in.readByte() != 0;
		hasCar = in.readByte() != 0;
		hasVideo = in.readByte() != 0;
	}

	public static final Creator<UserFilterEvent> CREATOR = new Creator<UserFilterEvent>() {
		@Override
		public UserFilterEvent createFromParcel(Parcel in) {
			return new UserFilterEvent(in);
		}

		@Override
		public UserFilterEvent[] newArray(int size) {
			return new UserFilterEvent[size];
		}
	};

	/**
	 * Copies all twelve fields, so the copy equals the source until one of them is changed.
	 */
	public UserFilterEvent(UserFilterEvent fevent) {
		maxAge = fevent.maxAge;
		minAge = fevent.minAge;
		maxHeight = fevent.maxHeight;
		minHeight = fevent.minHeight;
		income = fevent.income;
		district = fevent.district;
		birthPlace = fevent.birthPlace;
		constellation = fevent.constellation;
		degree = fevent.degree;
		hasHouse = fevent.hasHouse;
		hasCar = fevent.hasCar;
		hasVideo = fevent.hasVideo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Compares all twelve fields and requires exactly the same class, using the same fields that
	 * hashCode combines.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		UserFilterEvent that = (UserFilterEvent) o;

		if (maxAge != that.maxAge) return false;
		if (minAge != that.minAge) return false;
		if (maxHeight != that.maxHeight) return false;
		if (minHeight != that.minHeight) return false;
		if (income != that.income) return false;
		if (district != that.district) return false;
		if (birthPlace != that.birthPlace) return false;
		if (constellation != that.constellation) return false;
		if (degree != that.degree) return false;
		if (hasHouse != that.hasHouse) return false;
		if (hasCar != that.hasCar) return false;
		return hasVideo == that.hasVideo;
	}

	public int getBirthPlace() {
		return birthPlace;
	}

	public int getConstellation() {
		return constellation;
	}

	public int getDegree() {
		return degree;
	}

	public int getDistrict() {
		return district;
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

	public int getMinAge() {
		return minAge;
	}

	public int getMinHeight() {
		return minHeight;
	}

	@Override
	public int hashCode() {
		// Folds in each field in turn with a multiplier of 31, booleans as 1 or 0, so objects that
		// are equal under equals always produce the same hash.
		int result = maxAge;
		result = 31 * result + minAge;
		result = 31 * result + maxHeight;
		result = 31 * result + minHeight;
		result = 31 * result + income;
		result = 31 * result + district;
		result = 31 * result + birthPlace;
		result = 31 * result + constellation;
		result = 31 * result + degree;
		result = 31 * result + (hasHouse ? 1 : 0);
		result = 31 * result + (hasCar ? 1 : 0);
		result = 31 * result + (hasVideo ? 1 : 0);
		return result;
	}

	/**
	 * True only when every field still holds its default, meaning no filter has been chosen.
	 */
	public boolean invalid() {
		return maxAge == -1 && minAge == -1 && maxHeight == -1 && minHeight == -1 && income == -1 && district == 0
				&& birthPlace == -1 && constellation == -1 && degree == -1 && !hasHouse && !hasCar && !hasVideo;
	}

	public boolean isHasCar() {
		return hasCar;
	}

	public boolean isHasHouse() {
		return hasHouse;
	}

	public boolean isHasVideo() {
		return hasVideo;
	}

	public void setBirthPlace(int birthPlace) {
		this.birthPlace = birthPlace;
	}

	public void setConstellation(int constellation) {
		this.constellation = constellation;
	}

	public void setDegree(int degree) {
		this.degree = degree;
	}

	public void setDistrict(int district) {
		this.district = district;
	}

	public void setHasCar(boolean hasCar) {
		this.hasCar = hasCar;
	}

	public void setHasHouse(boolean hasHouse) {
		this.hasHouse = hasHouse;
	}

	public void setHasVideo(boolean hasVideo) {
		this.hasVideo = hasVideo;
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

	public void setMinAge(int minAge) {
		this.minAge = minAge;
	}

	public void setMinHeight(int minHeight) {
		this.minHeight = minHeight;
	}

	/**
	 * Always adds nine pairs, sending "-1" for any value that fails its check, then adds hasHouse,
	 * hasCar and hasVideo only when they are true, for 9 to 12 pairs in all.
	 */
	@Override
	public void setRequestParam(ArrayList<NameValuePair> params) {
		// Each height end needs its own value set and max above min; min 160 with max 170 sends
		// 170 and 160, while min 170 with max 160 sends -1 for both.
		params.add(maxHeight != -1 && maxHeight > minHeight ? new NameValuePair("maxHeight", "" + maxHeight) : new NameValuePair("maxHeight", "-1"));
		params.add(minHeight != -1 && maxHeight > minHeight ? new NameValuePair("minHeight", "" + minHeight) : new NameValuePair("minHeight", "-1"));
		// Age ends are checked by the same rule as heights.
		params.add(maxAge != -1 && maxAge > minAge ? new NameValuePair("maxAge", "" + maxAge) : new NameValuePair("maxAge", "-1"));
		params.add(minAge != -1 && maxAge > minAge ? new NameValuePair("minAge", "" + minAge) : new NameValuePair("minAge", "-1"));
		params.add(income != -1 ? new NameValuePair("income", "" + income) : new NameValuePair("income", "-1"));
		// District is sent under the key address.
		params.add(district > 0 ? new NameValuePair("address", "" + district) : new NameValuePair("address", "-1"));
		// Birth place counts only from 1000 up, while constellation and degree count from 0 up.
		params.add(birthPlace >= 1000 ? new NameValuePair("birthPlace", "" + birthPlace) : new NameValuePair("birthPlace", "-1"));
		// The key is sent as written, starting with a capital C.
		params.add(constellation >= 0 ? new NameValuePair("Constellation", "" + constellation) : new NameValuePair("Constellation", "-1"));
		params.add(degree >= 0 ? new NameValuePair("degree", "" + degree) : new NameValuePair("degree", "-1"));
		if (hasHouse) {
			params.add(new NameValuePair("hasHouse", "true"));
		}
		if (hasCar) {
			params.add(new NameValuePair("hasCar", "true"));
		}
		if (hasVideo) {
            params.add(new NameValuePair("hasVideo", "true"));
        }
	}

	/**
	 * Builds a readable summary that joins each set filter with " · ", and returns 不限 when nothing
	 * passes its check.
	 */
	public String string() {
		StringBuilder str = new StringBuilder();
		// Requires both ends set, which is stricter than setRequestParam: max 170 with min -1
		// sends 170 and -1 there but shows nothing here, while min 160 with max 170 shows
		// "160cm-170cm".
		if (maxHeight != -1 && minHeight != -1 && maxHeight > minHeight) {
			str.append(minHeight).append("cm-").append(maxHeight).append("cm");
		}
		if (maxAge != -1 && minAge != -1 && maxAge > minAge) {
			if (str.length() > 0) str.append(" · ");
			str.append(minAge).append("岁-").append(maxAge).append("岁");
		}
		if (income != -1) {
			if (str.length() > 0) str.append(" · ");
			// Income is shown by the display name UserDataUtils gives for its code; an empty name
			// is not appended.
			String incomeStr = UserDataUtils.getIncomeName(income);
			if (!TextUtils.isEmpty(incomeStr)) {
				str.append(incomeStr);
			}
		}
		if (district >= 1000) {
			if (str.length() > 0) str.append(" · ");
			str.append("工作地");
			// Codes divisible by 1000 show one province name, while other codes show the two names
			// from getDistrictNames separated by a space; for example, 11000 goes to
			// getProvinceName and 11005 to getDistrictNames.
			if (district % 1000 == 0) {
				str.append(UserDataUtils.getProvinceName(district));
			} else {
				String[] pair = UserDataUtils.getDistrictNames(district);
				str.append(pair[0]).append(" ").append(pair[1]);
			}
		}
		if (birthPlace >= 1000) {
			if (str.length() > 0) str.append(" · ");
			str.append("籍贯");
			// Birth place always goes through getProvinceName, even when its code is not a
			// multiple of 1000.
			str.append(UserDataUtils.getProvinceName(birthPlace));
		}
		if (constellation >= 0) {
			if (str.length() > 0) str.append(" · ");
			str.append(UserDataUtils.getConstellationName(constellation));
		}
		if (degree >= 0) {
			if (str.length() > 0) str.append(" · ");
			// The degree name is followed by 及以上, which means "and above".
			str.append(UserDataUtils.getDegreeName(degree)).append("及以上");
		}
		if (hasHouse) {
			if (str.length() > 0) str.append(" · ");
			str.append("有房子");
		}
		if (hasCar) {
			if (str.length() > 0) str.append(" · ");
			str.append("有车");
		}
        if (hasVideo) {
            if (str.length() > 0) str.append(" · ");
            str.append("有视频");
        }
		if (str.length() == 0) {
			str.append("不限");
		}
		return str.toString();
	}

	@Override
	public String toString() {
		return "UserFilterEvent{" +
				"maxAge=" + maxAge +
				", minAge=" + minAge +
				", maxHeight=" + maxHeight +
				", minHeight=" + minHeight +
				", income=" + income +
				", district=" + district +
				", birthPlace=" + birthPlace +
				", constellation=" + constellation +
				", degree=" + degree +
				", hasHouse=" + hasHouse +
				", hasCar=" + hasCar +
				", hasVideo=" + hasVideo +
				'}';
	}

	/**
	 * Writes each boolean as one byte, 1 or 0, which the Parcel constructor turns back into a
	 * boolean with != 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(maxAge);
		dest.writeInt(minAge);
		dest.writeInt(maxHeight);
		dest.writeInt(minHeight);
		dest.writeInt(income);
		dest.writeInt(district);
		dest.writeInt(birthPlace);
		dest.writeInt(constellation);
		dest.writeInt(degree);
		dest.writeByte((byte) (hasHouse ? 1 : 0));
		dest.writeByte((byte) (hasCar ? 1 : 0));
		dest.writeByte((byte) (hasVideo ? 1 : 0));
	}
}
