/*
 * Turns the integer codes stored on a User into display text and supplies the option lists behind
 * them. Most lists come from string-array resources, while districts, occupations and area codes
 * come from JSON assets. Each cached list is loaded on first use into a static field through
 * App.appContext and then kept, so App.appContext must be set before any getter runs. Name lookups
 * index straight into those lists, and district ids split into a province part (id / 1000) and a
 * city part (id % 1000). mergeList folds a fresh batch of items into an existing list and reports
 * each change to a ListChangeListener.
 */
package me.jaldavan.util;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.model.bean.AbroadRegionalBean;
import me.jaldavan.model.bean.AreaCodeBean;
import me.jaldavan.model.bean.DistrictBean;
import me.jaldavan.model.bean.OccupationBean;
import me.jaldavan.model.bean.User;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDataUtils {

    /**
     * Filled once by parseDistricts; a failed parse still yields a non-null empty list, which
     * stays cached and is not retried.
     */
    private static ArrayList<DistrictBean> districtList;
    private static List<OccupationBean> occupationList;

    /**
     * Each list below wraps a string-array resource and is filled lazily by its getter; the name
     * lookups treat a list position as the integer code stored on User.
     */
    private static List<String> incomeList;
    private static List<String> marriageList;
    private static List<String> hasOrNoList;
    private static List<String> constellationList;
    private static List<String> expectMarryTimeList;
    private static List<String> nationList;
    private static List<String> drinkList;
    private static List<String> faithList;
    private static List<String> yesOrNoList;
    private static List<String> degreeList;

    private static List<String> anonymousWomanNameList;

    private static List<String> anonymousManNameList;
    private static List<String> giftExpressList;

    /**
     * Picks one of 18 anonymous avatars from the uid's last character plus seed, so the same uid
     * and seed always give the same image. Example: a last character with code 55 and seed 0 gives
     * 55 % 18 = 1, the second avatar. A null or empty uid returns -1. A negative sum leaves a
     * negative remainder that no case matches, so the background fallback is returned.
     */
    @DrawableRes
    public static int getAnonymousHeadIcon(String uid, int seed) {
        if (TextUtils.isEmpty(uid)) {
            return -1;
        }
        int icon = R.drawable.ic_item_head_bg;
        int l = uid.charAt(uid.length() - 1) + seed;
        switch (l % 18) {
            case 0:
                icon = R.drawable.ic_anonymous_head_0;
                break;
            case 1:
                icon = R.drawable.ic_anonymous_head_1;
                break;
            case 2:
                icon = R.drawable.ic_anonymous_head_2;
                break;
            case 3:
                icon = R.drawable.ic_anonymous_head_3;
                break;
            case 4:
                icon = R.drawable.ic_anonymous_head_4;
                break;
            case 5:
                icon = R.drawable.ic_anonymous_head_5;
                break;
            case 6:
                icon = R.drawable.ic_anonymous_head_6;
                break;
            case 7:
                icon = R.drawable.ic_anonymous_head_7;
                break;
            case 8:
                icon = R.drawable.ic_anonymous_head_8;
                break;
            case 9:
                icon = R.drawable.ic_anonymous_head_9;
                break;
            case 10:
                icon = R.drawable.ic_anonymous_head_10;
                break;
            case 11:
                icon = R.drawable.ic_anonymous_head_11;
                break;
            case 12:
                icon = R.drawable.ic_anonymous_head_12;
                break;
            case 13:
                icon = R.drawable.ic_anonymous_head_13;
                break;
            case 14:
                icon = R.drawable.ic_anonymous_head_14;
                break;
            case 15:
                icon = R.drawable.ic_anonymous_head_15;
                break;
            case 16:
                icon = R.drawable.ic_anonymous_head_16;
                break;
            case 17:
                icon = R.drawable.ic_anonymous_head_17;
                break;
        }
        return icon;
    }

    /**
     * Updates list in place from newItems and returns how many items already existed and were
     * replaced. Items are found with indexOf, so matching rests on the element type's equals.
     * Example: list [A,B] and newItems [B,C] with trim false gives [A,B,C], onItemChanged(1),
     * onItemRangeInserted(2,1) and returns 1. With trim true the result is [C,A,B] with
     * onItemRangeInserted(0,1).
     */
    public static <T> int mergeList(@Nullable List<T> list,
                                    @Nullable List<T> newItems,
                                    boolean trim,
                                    @Nullable UserDataUtils.ListChangeListener listener) {
        if (list == null || newItems == null || newItems.isEmpty()) {
            return 0;
        }

        int count = 0;
        // Loops over a snapshot so that items appended to list do not enter the loop when both
        // arguments are the same list.
        List<T> tempList = new ArrayList<>(newItems);
        // Collects new items only when trim is set; they are prepended together after the loop,
        // keeping their order from newItems.
        List<T> tempList1 = trim ? new ArrayList<>() : null;
        for (int i = 0; i < tempList.size(); i++) {
            T t = tempList.get(i);
            // Only the first equal element is replaced, so duplicates already in list keep their
            // older copies.
            int index = list.indexOf(t);
            if (index >= 0) {
                list.set(index, t);
                count++;
                if (listener != null) {
                    listener.onItemChanged(index);
                }
            } else if (trim) {
                tempList1.add(t);
            } else {
                list.add(t);
                if (listener != null) {
                    // The position passed is the new item's index, the last in the list.
                    listener.onItemRangeInserted(list.size() - 1, 1);
                }
            }
        }
        // New items go in front as one block, so the listener hears a single range insert at 0
        // rather than one call per item.
        if (tempList1 != null && tempList1.size() > 0) {
            list.addAll(0, tempList1);
            if (listener != null) {
                listener.onItemRangeInserted(0, tempList1.size());
            }
        }
        return count;
    }

    /**
     * Mirrors adapter-style notifications, so mergeList can report in-place replacements and
     * insertions separately.
     */
    public interface ListChangeListener {
        void onItemChanged(int position);

        void onItemRangeInserted(int start, int count);
    }

    /**
     * Plain String comparison, so codes sort character by character: "852" comes before "86". A
     * null code throws.
     */
    private static int compareAreaCode(AreaCodeBean a1, AreaCodeBean a2) {
        return a1.getCode().compareTo(a2.getCode());
    }

    /**
     * Any type outside the array's range gives "". The resource array is read again on every call
     * because this list is not cached.
     */
    public static String getCertificateTypeName(int certificateType) {
        List<String> list = getCertificateTypes();
        String value = "";
        if (certificateType >= 0 && certificateType < list.size()) {
            value = list.get(certificateType);
        }
        return value;
    }

    /**
     * Keeps only the first character and adds two asterisks, so "Ann" becomes "A**". A null or
     * empty name becomes "**" on its own.
     */
    public static String maskName(String name) {
        String value;
        if (TextUtils.isEmpty(name)) {
            value = "**";
        } else {
            value = name.substring(0, 1) + "**";
        }
        return value;
    }

    @Deprecated
    public static String getAnonymousName(String uid, int seed, int sex) {
        if (uid == null || uid.length() < 2) {
            return "";
        }
        List<String> list;
        if (sex == 0) {
            list = getAnonymousWomanNames();
        } else {
            list = getAnonymousManNames();
        }
        int l = uid.charAt(uid.length() - 2) + seed;
        return list.get(l % list.size());
    }

    /**
     * Builds a verified-items line that always lists identity and then adds degree, house and car
     * when the user has entries for them. Example: a user with only degrees yields "已验证 -身份、学历、"
     * before trimming and "已验证 -身份、学历" after it.
     */
    public static String getVerifiedText(User user) {
        if (user == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.insert(0, "已验证 -身份、");
        if (user.getDegreeList() != null && user.getDegreeList().size() > 0) {
            sb.append("学历、");
        }
        if (user.getHouseList() != null && user.getHouseList().size() > 0) {
            sb.append("房、");
        }
        if (user.getCarList() != null && user.getCarList().size() > 0) {
            sb.append("车、");
        }
        // Removes the trailing separator. The prefix already holds one, so the index is always
        // positive here.
        int index = sb.lastIndexOf("、");
        if (index > 0) {
            sb.deleteCharAt(index);
        }
        return sb.toString();
    }

    /**
     * The user must be non-null, since both branches read from it directly.
     */
    public static String getDisplayName(User user, int seed, boolean anonymous) {
        return anonymous ? getAnonymousName(user.getUid(), seed, user.getSex()) : user.getNick();
    }

    /**
     * The null check guards getIndustryText, which reads from the user without checking it.
     */
    public static String getLocationAndOccupation(User user, String separator) {
        if (user == null) {
            return "";
        }
        return getDistrictName(user.getAddress()) + separator + getIndustryText(user);
    }

    /**
     * Reads every digit-only key of the area-code asset and flattens each key's array of {code,
     * name} objects into a single list sorted by code.
     */
    public static ArrayList<AreaCodeBean> loadAreaCodes(Context context) {
        ArrayList<AreaCodeBean> list = new ArrayList<>();
        try {
            JSONObject object = StringUtils.parseJsonFromInputStream(context.getAssets().open("json/area_code.json"));
            if (object != null) {
                Iterator<String> iterator = object.keys();
                ArrayList<String> keys = new ArrayList<>();
                String key;
                if (iterator != null) {
                    while (iterator.hasNext()) {
                        key = iterator.next();
                        // Other keys are skipped; the test is whatever StringUtils.isDigits
                        // accepts.
                        if (StringUtils.isDigits(key)) {
                            keys.add(key);
                        }
                    }
                }
                for (String k : keys) {
                    JSONArray jsonArray = object.getJSONArray(k);
                    if (jsonArray != null && jsonArray.length() > 0) {
                        JSONObject item;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            item = jsonArray.optJSONObject(i);
                            AreaCodeBean areaCodeBean = new AreaCodeBean();
                            areaCodeBean.setCode(item.optString("code"));
                            areaCodeBean.setName(item.optString("name"));
                            list.add(areaCodeBean);
                        }
                    }
                }
                // Sorting happens only after all keys load, so the input order of keys and entries
                // does not matter.
                Collections.sort(list, (a1, a2) -> compareAreaCode(a1, a2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Warms the caches up front so later lookups skip the resource and asset reads; each getter
     * loads on its own, so the call order has no effect.
     */
    public static void initAllData() {
        getDistricts();
        getOccupations();
        getHasOrNoList();
        getConstellationList();
        getDegreeList();
        getCertificateTypes();
        getFaithList();
        getDegreeList();
        getNationList();
        getDrinkList();
        getExpectMarryTimeList();
    }

    /**
     * Both ends are checked here, so any out-of-range degree gives "" instead of throwing.
     */
    /**
     * Degree type 0 is a degree from home, any other one from abroad.
     */
    public static String degreeTypeName(int degreeType) {
        return degreeType == 0 ? "国内" : "国外";
    }

    public static String getDegreeName(int degree) {
        if (degree < 0) {
            return "";
        }
        List<String> degreeList = UserDataUtils.getDegreeList();
        if (degree >= degreeList.size()) {
            return "";
        }
        return degreeList.get(degree);
    }

    /**
     * Always starts with identity, adds degree, house and car with " · " after each, then appends
     * the verified suffix. Example with degrees only: "身份 · 学历 ·   | 已验证" becomes "身份 · 学历  |
     * 已验证".
     */
    public static String getIdentityText(User user) {
        if (user == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder("身份");
        sb.append(" · ");
        if (user.getDegreeList() != null && user.getDegreeList().size() > 0) {
            sb.append("学历");
            sb.append(" · ");
        }
        if (user.getHouseList() != null && user.getHouseList().size() > 0) {
            sb.append("房");
            sb.append(" · ");
        }
        if (user.getCarList() != null && user.getCarList().size() > 0) {
            sb.append("车");
            sb.append(" · ");
        }
        sb.append("  | 已验证");
        // The last " · " always exists, because one follows the identity label, and it sits just
        // before the suffix, so removing it drops the extra separator.
        int index = sb.lastIndexOf(" · ");
        if (index >= 0) {
            sb.delete(index, index + " · ".length());
        }
        return sb.toString();
    }

    /**
     * The first call parses the asset; later calls return the same list instance, so callers that
     * change it change it for everyone.
     */
    public static ArrayList<DistrictBean> getDistricts() {
        if (districtList == null) {
            districtList = parseDistricts(App.appContext);
        }
        return districtList;
    }

    /**
     * Groups the area-code asset by digit-only key. Each group gets a blank header bean in front,
     * and every bean, header included, has the key as its first letter. Groups follow the
     * JSONObject's key order and are not sorted.
     */
    public static List<AbroadRegionalBean> loadAbroadRegions(Context context) {
        List<AbroadRegionalBean> list = new ArrayList<>();
        try {
            JSONObject object = StringUtils.parseJsonFromInputStream(context.getAssets().open("json/area_code.json"));
            if (object != null) {
                Iterator<String> iterator = object.keys();
                ArrayList<String> keys = new ArrayList<>();
                String key;
                if (iterator != null) {
                    while (iterator.hasNext()) {
                        key = iterator.next();
                        if (StringUtils.isDigits(key)) {
                            keys.add(key);
                        }
                    }
                }
                for (String k : keys) {
                    // An empty bean acts as the group's header row and has only the first letter
                    // set below.
                    AbroadRegionalBean bean = new AbroadRegionalBean();
                    JSONArray jsonArray = object.optJSONArray(k);
                    List<AbroadRegionalBean> beans = JSON.parseArray(
                            jsonArray.toString(), AbroadRegionalBean.class);
                    beans.add(0, bean);
                    for (AbroadRegionalBean abroadRegionalBean : beans) {
                        abroadRegionalBean.setFirstLetter(k);
                    }
                    // A size of 2 or more means the group has at least one real entry besides its
                    // header, so empty groups are left out entirely.
                    if (beans.size() >= 2) {
                        list.addAll(beans);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * No range check: a negative code or one past the array's end throws. The same holds for the
     * yes/no, faith, nation and expected-marriage-time lookups.
     */
    public static String getDrinkName(int drink) {
        return UserDataUtils.getDrinkList().get(drink);
    }

    /**
     * Age is always shown; height, constellation and income follow with " | " only when present.
     * Example: age 28, height 170 and no constellation or income give "28岁 | 170cm".
     */
    public static String getBasicInfo(User user) {
        if (user == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(user.getAge());
        sb.append("岁");
        int height = user.getHeight();
        if (height > 0) {
            sb.append(" | ");
            sb.append(height);
            sb.append("cm");
        }
        String constellationName = UserDataUtils.getConstellationName(user.getConstellation());
        if (!TextUtils.isEmpty(constellationName)) {
            sb.append(" | ");
            sb.append(constellationName);
        }
        String incomeName = UserDataUtils.getIncomeName(user.getIncome());
        if (!TextUtils.isEmpty(incomeName)) {
            sb.append(" | ");
            sb.append(incomeName);
        }
        return sb.toString();
    }

    /**
     * Parses the asset's "cities" array; each element fills a DistrictBean through parseJson.
     */
    private static ArrayList<DistrictBean> parseDistricts(Context context) {
        ArrayList<DistrictBean> list = new ArrayList<>();
        try {
            JSONObject object = StringUtils.parseJsonFromInputStream(context.getAssets().open("json/district.json"));
            if (object != null) {
                JSONArray jsonArray = object.optJSONArray("cities");
                if (jsonArray != null && jsonArray.length() > 0) {
                    int count = jsonArray.length();
                    DistrictBean district;
                    for (int i = 0; i < count; i++) {
                        district = new DistrictBean();
                        // A non-object element fails the cast, and the catch then returns the
                        // districts parsed up to that point.
                        district.parseJson((JSONObject) jsonArray.opt(i));
                        list.add(district);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Cached like the districts: a failed parse leaves an empty list that is kept.
     */
    public static List<OccupationBean> getOccupations() {
        if (occupationList == null) {
            occupationList = parseOccupations(App.appContext);
        }
        return occupationList;
    }

    /**
     * Only 0 means only child; every other value, including negatives, gives the other text.
     */
    public static String getOnlyChildText(int onlyChild) {
        if (onlyChild == 0) {
            return "独生子女";
        }
        return "非独生子女";
    }

    public static String getAddressText(User user) {
        return getLocationAndOccupation(user, "  ");
    }

    private static ArrayList<OccupationBean> parseOccupations(Context context) {
        ArrayList<OccupationBean> list = new ArrayList<>();
        try {
            JSONObject object = StringUtils.parseJsonFromInputStream(context.getAssets().open("json/occupation.json"));
            if (object != null) {
                JSONArray jsonArray = object.optJSONArray("occupations");
                if (jsonArray != null && jsonArray.length() > 0) {
                    int lenght = jsonArray.length();
                    OccupationBean occupation;
                    for (int i = 0; i < lenght; i++) {
                        occupation = new OccupationBean();
                        occupation.parseJson((JSONObject) jsonArray.opt(i));
                        list.add(occupation);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public static List<String> getIncomeList() {
        if (incomeList == null) {
            incomeList = Arrays.asList(App.appContext.getResources().getStringArray(R.array.income));
        }
        return incomeList;
    }

    public static String getYesOrNoName(int yesOrNo) {
        return UserDataUtils.getYesOrNoList().get(yesOrNo);
    }

    /**
     * The user must be non-null. Profession is added after a "·" unless it is empty or the literal
     * string "null", so an industry name X with profession Y gives "X·Y".
     */
    public static String getIndustryText(User user) {
        String value = getOccupationName(user.getIndustry());
        if (!TextUtils.isEmpty(user.getProfession()) && !"null".equals(user.getProfession())) {
            value += "·" + user.getProfession();
        }
        return value;
    }

    public static List<String> getMarriageList() {
        if (marriageList == null) {
            marriageList = Arrays.asList(App.appContext.getResources().getStringArray(R.array.marriage));
        }
        return marriageList;
    }

    /**
     * Only 0 maps to the domestic text; any other value falls to the overseas text.
     */
    public static String getRegionText(int region) {
        if (region == 0) {
            return "国内";
        }
        return "港澳台及海外";
    }

    public static List<String> getHasOrNoList() {
        if (hasOrNoList == null) {
            hasOrNoList = Arrays.asList(App.appContext.getResources().getStringArray(R.array.has_or_no));
        }
        return hasOrNoList;
    }

    public static String getFaithName(int faith) {
        return UserDataUtils.getFaithList().get(faith);
    }

    public static List<String> getConstellationList() {
        if (constellationList == null) {
            constellationList = Arrays.asList(App.appContext.getResources().getStringArray(R.array.constellation));
        }
        return constellationList;
    }

    public static String getNationName(int nation) {
        return UserDataUtils.getNationList().get(nation);
    }

    public static List<String> getExpectMarryTimeList() {
        if (expectMarryTimeList == null) {
            expectMarryTimeList = Arrays.asList(App.appContext.getResources().getStringArray(R.array.expect_marry_time));
        }
        return expectMarryTimeList;
    }

    public static String getExpectMarryTimeName(int index) {
        return UserDataUtils.getExpectMarryTimeList().get(index);
    }

    public static List<String> getNationList() {
        if (nationList == null) {
            nationList = Arrays.asList(App.appContext.getResources().getStringArray(R.array.nation));
        }
        return nationList;
    }

    /**
     * Both bounds are checked, so unknown industries give an empty name rather than throwing.
     */
    public static String getOccupationName(int industry) {
        String value;
        if (industry < 0 || industry >= UserDataUtils.getOccupations().size()) {
            value = "";
        } else {
            value = UserDataUtils.getOccupations().get(industry).getName();
        }
        return value;
    }

    public static List<String> getDrinkList() {
        if (drinkList == null) {
            drinkList = Arrays.asList(App.appContext.getResources().getStringArray(R.array.drink));
        }
        return drinkList;
    }

    public static List<String> getFaithList() {
        if (faithList == null) {
            faithList = Arrays.asList(App.appContext.getResources().getStringArray(R.array.faith));
        }
        return faithList;
    }

    /**
     * An out-of-range industry or one without children yields an empty, never null, list.
     */
    public static List<String> getChildOccupationNames(int industry) {
        ArrayList<String> list = new ArrayList<>();
        if (industry < 0 || industry >= UserDataUtils.getOccupations().size()) {
            return list;
        }
        ArrayList<OccupationBean> arrayList = UserDataUtils.getOccupations().get(industry).getChild();
        if (arrayList != null) {
            for (OccupationBean bean : arrayList) {
                list.add(bean.getName());
            }
        }
        return list;
    }

    /**
     * Only negatives are guarded; a code at or past the list size still throws. The income lookup
     * below behaves the same way.
     */
    public static String getConstellationName(int constellation) {
        if (constellation < 0) {
            return "";
        }
        return UserDataUtils.getConstellationList().get(constellation);
    }

    public static List<String> getYesOrNoList() {
        if (yesOrNoList == null) {
            yesOrNoList = Arrays.asList(App.appContext.getResources().getStringArray(R.array.yes_or_no));
        }
        return yesOrNoList;
    }

    public static String getIncomeName(int inCome) {
        if (inCome < 0) {
            return "";
        }
        return UserDataUtils.getIncomeList().get(inCome);
    }

    public static List<String> getDegreeList() {
        if (degreeList == null) {
            degreeList = Arrays.asList(App.appContext.getResources().getStringArray(R.array.degree));
        }
        return degreeList;
    }

    public static String getMarriageName(int marriage) {
        return marriage < 0 ? "" : UserDataUtils.getMarriageList().get(marriage);
    }

    public static List<String> getAnonymousManNames() {
        if (anonymousManNameList == null) {
            anonymousManNameList = Arrays.asList(App.appContext.getResources().getStringArray(R.array.anonymous_name_man));
        }
        return anonymousManNameList;
    }

    public static String getHasOrNoName(int hasOrNo) {
        return hasOrNo < 0 ? "" : UserDataUtils.getHasOrNoList().get(hasOrNo);
    }

    public static List<String> getAnonymousWomanNames() {
        if (anonymousWomanNameList == null) {
            anonymousWomanNameList = Arrays.asList(App.appContext.getResources().getStringArray(R.array.anonymous_name_woman));
        }
        return anonymousWomanNameList;
    }

    public static List<String> getGiftExpressList() {
        if (giftExpressList == null) {
            giftExpressList = Arrays.asList(App.appContext.getResources().getStringArray(R.array.gift_express));
        }
        return giftExpressList;
    }

    /**
     * Returns the province name and the city name, with "" for any part not found. Example: 11005
     * looks for province 11 and then city 5 among its children. Lookups build a DistrictBean from
     * the id and rely on DistrictBean.equals.
     */
    public static String[] getDistrictNames(int districtId) {
        String[] strings = new String[2];
        int index = getDistricts().indexOf(new DistrictBean(districtId / 1000));
        if (index < 0) {
            strings[0] = "";
            strings[1] = "";
        } else {
            DistrictBean districtBean = getDistricts().get(index);
            strings[0] = districtBean.getName();
            ArrayList<DistrictBean> arrayList = districtBean.getChild();
            int cityIndex = arrayList.indexOf(new DistrictBean(districtId % 1000));
            if (cityIndex >= 0) {
                strings[1] = arrayList.get(cityIndex).getName();
            } else {
                strings[1] = "";
            }
        }
        return strings;
    }

    /**
     * Provinces in the id range below report the city part's name, and all others their own name.
     * An unknown province gives "".
     */
    public static String getDistrictName(int districtId) {
        int index = getDistricts().indexOf(new DistrictBean(districtId / 1000));
        if (index < 0) {
            return "";
        }
        DistrictBean districtBean = getDistricts().get(index);
        String name;
        if (districtBean.getId() >= 5000 && districtBean.getId() < 35000) { // ids in this range show the child district's name
            int cityIndex = districtBean.getChild().indexOf(new DistrictBean(districtId % 1000));
            name = cityIndex >= 0 ? districtBean.getChild().get(cityIndex).getName() : "";
        } else {
            name = districtBean.getName();
        }
        return name;
    }

    /**
     * Not cached: each call reads the resource again and wraps a new array.
     */
    public static List<String> getCertificateTypes() {
        String[] list = App.appContext.getResources().getStringArray(R.array.certificate_type);
        return Arrays.asList(list);
    }

    /**
     * Only the province part is used, so 11005 and 11999 both resolve to province 11.
     */
    public static String getProvinceName(int provinceId) {
        ArrayList<DistrictBean> list = getDistricts();
        int index = list.indexOf(new DistrictBean(provinceId / 1000));
        if (index == -1) {
            return "";
        }
        return list.get(index).getName();
    }

    public static List<String> getOccupationNames() {
        ArrayList<String> names = new ArrayList<>();
        for (OccupationBean bean : UserDataUtils.getOccupations()) {
            names.add(bean.getName());
        }
        return names;
    }

    /**
     * Math.random() is in [0,1), so the floored product is always a valid index from 0 to size -
     * 1; an empty resource array would throw.
     */
    public static String getRandomGiftExpress() {
        List<String> list = getGiftExpressList();
        return list.get((int) (Math.random() * list.size()));
    }

    /**
     * Expects Calendar.DAY_OF_WEEK values, where Sunday is 1 and Saturday is 7; anything else
     * gives "".
     */
    public static String getWeekdayName(int week) {
        switch (week) {
            case Calendar.SUNDAY:
                return "周日";
            case Calendar.MONDAY:
                return "周一";
            case Calendar.TUESDAY:
                return "周二";
            case Calendar.WEDNESDAY:
                return "周三";
            case Calendar.THURSDAY:
                return "周四";
            case Calendar.FRIDAY:
                return "周五";
            case Calendar.SATURDAY:
                return "周六";
            default:
                return "";
        }
    }
}
