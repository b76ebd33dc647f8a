/*
 * Turns the integer codes stored on a user profile into display strings. When the class
 * initializes, it parses district and occupation trees from JSON assets and reads a set of string
 * arrays from resources, all through App.appContext, which must be set before DataUtils is first
 * touched. The lookup methods then index into these shared static lists. Option getters use the
 * code as a list position, occupation getters walk a two-level industry tree, and address getters
 * split one integer into a top-level id (code / 1000) and a child id (code % 1000). initAreaCodes
 * is not run at class load and builds a fresh list on each call.
 */
package me.jaldavan.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.model.bean.AreaCodeBean;
import me.jaldavan.model.bean.DistrictBean;
import me.jaldavan.model.bean.OccupationBean;
import me.jaldavan.model.bean.User;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataUtils {

	/**
	 * Parsed once when the class initializes. If the asset can't be read, this is an empty or
	 * partly filled list rather than null.
	 */
	public static ArrayList<DistrictBean> districts = initDistricts(App.appContext);
	public static List<OccupationBean> occupationList = initOccupation(App.appContext);

	/**
	 * Each option list below comes from a string-array resource, and a profile field's integer
	 * value is used directly as the position in the matching list.
	 */
	public static List<String> incomeList = Arrays.asList(App.appContext.getResources().getStringArray(2131492871));
	public static List<String> marriageList = Arrays.asList(App.appContext.getResources().getStringArray(2131492872));
	public static List<String> childList = Arrays.asList(App.appContext.getResources().getStringArray(2131492870));
	public static List<String> constellationList = Arrays.asList(App.appContext.getResources().getStringArray(
			2131492865));
	public static List<String> expectMarryTimeList = Arrays.asList(App.appContext.getResources().getStringArray(
			2131492868));
	public static List<String> nationList = Arrays.asList(App.appContext.getResources().getStringArray(
			2131492873));
	public static List<String> drinkList = Arrays.asList(App.appContext.getResources().getStringArray(
			2131492867));
	public static List<String> faithList = Arrays.asList(App.appContext.getResources().getStringArray(
			2131492869));
	public static List<String> yesNoList = Arrays.asList(App.appContext.getResources().getStringArray(
			2131492877));
	public static List<String> degreeList = Arrays.asList(App.appContext.getResources().getStringArray(
			2131492866));

	public static String getDegree(int degree){
		// A negative code means unset and yields an empty string. A code at or past the list size
		// makes List.get throw, so callers must pass a valid position.
		return degree < 0 ? "" : degreeList.get(degree);
	}

	public static String getDrink(int drink){
		// There is no negative guard here, so -1 throws instead of returning an empty string.
		return drinkList.get(drink);
	}

	public static String getSingleChild(int singleChild){
		// Maps 0 to the fixed only-child text and every other value, negatives included, to the
		// other text, without consulting yesNoList as isSingleChild does.
		return singleChild == 0 ? "独生子女" : "非独生子女";
	}

	public static String isSingleChild(int singleChild){
		return yesNoList.get(singleChild);
	}

	/**
	 * 0=国内，1=国外
	 */
	public static String getDegreeType(int type){
		return type == 0 ? "国内" : "国外";
	}

	public static String getFaith(int faith){
		return faithList.get(faith);
	}

	public static String getNation(int nation){
		return nationList.get(nation);
	}

	public static String getExpectMarryTime(int expectMarryTime){
		return expectMarryTimeList.get(expectMarryTime);
	}
	

	/**
	 * 返回行业
	 */
	public static String getIndustryForIndex(int industry){
		// Checks both bounds, so any out-of-range index, including -1, returns an empty string
		// instead of throwing.
		return industry < 0 ||industry >= occupationList.size() ? "" : occupationList.get(industry).getName() ;
	}
	
	/**
	 * 获取用户的地址和职业
	 * @param user
	 * @return
	 */
	public static String getUserLocationAndOccupation(User user) {
		if(user == null) return "";
		// Joins with two spaces: city "A" and occupation "B·C" give "A  B·C".
		return getCity(user.getAddress()) + "  " + getUserOccupation(user);
	}
	
	/**
	 * 获取用户的职业
	 * @param user
	 * @return
	 */
	public static String getUserOccupation(User user){
		// Industry "B" with profession "C" gives "B·C" and an empty profession leaves "B". An
		// out-of-range industry with profession "C" gives "·C".
		String industry = getIndustryForIndex(user.getIndustry());
		if(!TextUtils.isEmpty(user.getProfession())){
			industry += "·" + user.getProfession();
		}
		return industry;
	}

	/**
	 * 获取第一级别的行业列表
	 */
	public static List<String> getIndustrys(){
		// Names keep occupationList order, so a position in this list is the industry index that
		// getOccupations and getIndustryForIndex accept.
		List<String> results = new ArrayList<String>();
		for (OccupationBean occupation : occupationList) {
			results.add(occupation.getName());
		}
		return results;
	}

	/**
	 * 获取第二级别的行业列表
	 */
	public static List<String> getOccupations(int industry){
		List<String> results = new ArrayList<String>();
		// An invalid industry index or a node without children yields an empty list rather than
		// null.
		if(industry >=0 && industry < occupationList.size()){
			ArrayList<OccupationBean> occupations = occupationList.get(industry).getChild();
			if(occupations != null)for (OccupationBean occupation : occupations) {
				results.add(occupation.getName());
			}
		}
		return results;
	}


	public static String getConstellation(int constellation){
		return constellation < 0 ? "" : constellationList.get(constellation);
	}
	
	public static String getEncryptedName(String name) {
		// Keeps only the first character, so "Alice" becomes "A**". Null or empty gives "**".
		return  TextUtils.isEmpty(name) ? "**" : name.substring(0, 1)+"**";
	}

	public static String getIncome(int income){
		return income < 0 ? "" : incomeList.get(income);
	}
	
	public static String getMarriage(int marriage){
		return marriage < 0 ? "" : marriageList.get(marriage);
	}

	public static String getHasChild(int hasChild){
		return hasChild < 0 ? "" : childList.get(hasChild);
	}
	
	/**
	 * 获取省份和城市（直辖市）
	 * @param address
	 * @return
	 */
	public static String[] getAddress(int address) {
		// Slot [0] gets the top-level name and slot [1] the child name. Code 11005 looks up id 11
		// and child 5, and an unmatched child leaves [1] empty. indexOf matches through
		// DistrictBean.equals against a probe bean built from the id.
		String[] result = new String[2];
		DistrictBean province = districts.get(districts.indexOf(new DistrictBean(address / 1000)));
		ArrayList<DistrictBean> cities = province.getChild();
		int index = cities.indexOf(new DistrictBean(address % 1000));
		if(index >= 0){
			DistrictBean city = cities.get(index);
			result[1] = city.getName();
		}else{
			result[1] = "";
		}
		result[0] = province.getName();
		return result;
	}
	
	/**
	 * 获取城市名称
	 * @param address
	 * @return
	 */
	public static String getCity(int address) {
		String city;
		int index = districts.indexOf(new DistrictBean(address / 1000));
		// An unknown top-level id gives an empty string.
		if (index < 0) city = "";
		else {
			DistrictBean district = districts.get(index);
			// Top-level ids below 5000 or from 35000 up return their own name. Ids in between go
			// one level down: code 12345067 gives id 12345 and child 67.
			if (district.getId() < 5000 || district.getId() >= 35000) {
				city = district.getName();
			} else {
				DistrictBean instance = district.getChild().get(
						district.getChild().indexOf(new DistrictBean(address % 1000)));
				city = instance.getName();
			}
		}
		return city;
	}
	
	/**
	 * 获取省份
	 * @param address
	 * @return
	 */
	public static String getProvince(int address){
		// Only the top-level part of the code is used, so 11005 and 11999 give the same name.
		DistrictBean province = districts.get(districts.indexOf(new DistrictBean(address / 1000)));
		return province.getName();
	}

	public static ArrayList<DistrictBean> initDistricts(Context context) {
		ArrayList<DistrictBean> districts = new ArrayList<DistrictBean>();
		// A read or parse failure is printed, and whatever was added before it is returned, so the
		// caller gets an empty or partial list, never null.
		try {
			InputStream inputStream = context.getAssets().open("json/district.json");
			JSONObject jsonData = StringUtils.parseJsonFromInputStream(inputStream);
			if (jsonData != null) {
				JSONArray districtJsonArray = jsonData.optJSONArray("cities");
				if (null != districtJsonArray && districtJsonArray.length() > 0) {
					// Each element of the "cities" array becomes one top-level entry, in file
					// order.
					for (int i = 0, size = districtJsonArray.length(); i < size; i++) {
						DistrictBean instance = new DistrictBean();
						instance.parseJson((JSONObject) districtJsonArray.opt(i));
						districts.add(instance);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return districts;
	}

	public static ArrayList<OccupationBean> initOccupation(Context context) {
		ArrayList<OccupationBean> occupations = new ArrayList<OccupationBean>();
		try {
			InputStream inputStream = context.getAssets().open("json/occupation.json");
			JSONObject jsonObject = StringUtils.parseJsonFromInputStream(inputStream);
			if (jsonObject != null) {
				// Each element of "occupations" becomes one industry, and its array position is
				// the industry index used by the getters above.
				JSONArray typeJsonArray = jsonObject.optJSONArray("occupations");
				if (null != typeJsonArray && typeJsonArray.length() > 0) {
					for (int i = 0, size = typeJsonArray.length(); i < size; i++) {
						OccupationBean instance = new OccupationBean();
						instance.parseJson((JSONObject) typeJsonArray.opt(i));
						occupations.add(instance);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return occupations;
	}

	public static ArrayList<AreaCodeBean> initAreaCodes(Context context) {
		ArrayList<AreaCodeBean> areaCodes = new ArrayList<AreaCodeBean>();
		try {
			InputStream inputStream = context.getAssets().open("json/area_code.json");
			JSONObject jsonData = StringUtils.parseJsonFromInputStream(inputStream);
			if (jsonData != null) {
				// Every non-empty top-level key should map to an array of objects with "code" and
				// "name". Entries from all keys are flattened into one list.
				Iterator<String> keysItr = jsonData.keys();
				ArrayList<String> keys = new ArrayList<String>();
				if (keysItr != null) {
					while (keysItr.hasNext()) {
						String key = keysItr.next();
						if (StringUtils.isNotEmpty(key)) {
							keys.add(key);
						}
					}
				}
				for (String key : keys) {
					// getJSONArray throws if a key's value is not an array. That skips the
					// remaining keys and the sort, so the entries gathered so far are returned
					// unsorted.
					JSONArray array = jsonData.getJSONArray(key);
					if (array != null && array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject ojb = array.optJSONObject(i);
							AreaCodeBean areaCode = new AreaCodeBean();
							areaCode.setCode(ojb.optString("code"));
							areaCode.setName(ojb.optString("name"));
							areaCodes.add(areaCode);
						}
					}
				}
				// Compares codes as strings, not numbers, so "10" sorts before "9".
				Collections.sort(areaCodes, new Comparator<AreaCodeBean>() {
					@Override
					public int compare(AreaCodeBean lhs, AreaCodeBean rhs) {
						return lhs.getCode().compareTo(rhs.getCode());
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return areaCodes;
	}
}
