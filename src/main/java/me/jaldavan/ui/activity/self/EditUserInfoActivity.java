/*
 * Lets the signed-in user edit their profile: a nickname field plus rows for height, weight,
 * income, marriage, children, industry, location, birth place and other traits, each chosen from a
 * wheel-picker dialog. initData loads the session user and binds the views, and onFirstFocus then
 * fills the rows from that user. Each row's click handler opens a managed dialog by numeric id,
 * and that dialog's onConfirm writes both the row text and the picked value back into the same
 * user object. submit sends that object through UserApi and leaves the screen on success, by way
 * of onBackPressed.
 */
package me.jaldavan.ui.activity.self;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.DistrictBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.activity.MainActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ValidateUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.helper.ActivityRegistry;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.PickerDialog;
import me.jaldavan.widget.WheelPicker;
import me.jaldavan.widget.filter.LengthLimitFilter;
import me.jaldavan.widget.filter.NormalizeFilter;
import me.jaldavan.widget.filter.SimplifyFilter;
import me.jaldavan.widget.font.EditText;
import me.jaldavan.widget.font.TextView;

/**
 * Each value is stored on the user as the wheel position, not as text, except profession, which is
 * stored as its text. Reordering a list returned by UserDataUtils therefore changes what is saved
 * and what existing profiles display.
 */
public class EditUserInfoActivity extends BaseActivity {

    private EditText nickEdit;

    private TextView heightView;
    private TextView weightView;
    private TextView constellationView;
    private TextView nationView;
    private TextView incomeView;
    private TextView marriageView;
    private TextView childrenView;
    private TextView industryView;
    private TextView locationView;
    private TextView birthPlaceView;
    private TextView expectMarryTimeView;
    private TextView drinkView;
    private TextView smokeView;
    private TextView faithView;
    private TextView singleChildView;

    private View childrenLayout;

    private User user;

    /**
     * Used only by submit to send the edited user. It is created once in initData.
     */
    private UserApi userApi;

    /**
     * Holds the city wheel currently shown as the second column of the location dialog.
     * addDistrictPicker swaps it whenever the province changes, and the location dialog's
     * onConfirm reads the city index from whatever this field holds at that moment.
     */
    WheelPicker subDistrictPicker = null;

    // The address is stored as provinceId * 1000 + cityId.
    private WheelPicker createDistrictPicker(ArrayList<DistrictBean> districts, int topIndex) {

        // Builds the city wheel for the province at topIndex. If that province is the one already
        // stored on the user, the stored city is preselected. For example, with address 11005,
        // province 11 is matched through 11005/1000 and city 5 through 11005 % 1000.
        WheelPicker result = new WheelPicker(activity);
        result.setCyclic(false);

        ArrayList<String> values = new ArrayList<>();
        DistrictBean topValue = districts.get(topIndex);
        ArrayList<DistrictBean> subs = topValue.getChild();
        for (DistrictBean sub : subs) {
            values.add(sub.getName());
        }
        result.setValues(values);

        if (topValue.getId() == user.getAddress()/1000) {
            // indexOf relies on DistrictBean.equals to match a bean built from only an id. A miss
            // gives -1, and initPickerIndex then falls back to the first city.
            int subIndex = subs.indexOf(new DistrictBean(user.getAddress() % 1000));
            initPickerIndex(result, subIndex, 0);
        } else {
            initPickerIndex(result, 0, 0);
        }
        return result;
    }

    private WheelPicker createPicker(List<String> values, String value) {

        // An empty value selects the first entry. A value not found in the list gives -1, which
        // initPickerIndex also turns into 0.
        int index = TextUtils.isEmpty(value) ? 0: values.indexOf(value);
        WheelPicker picker = new WheelPicker(activity);
        picker.setCyclic(false);
        picker.setValues(values);
        initPickerIndex(picker, index, 0);
        return picker;
    }

    private void initPickerIndex(WheelPicker picker, int index, int defaultIndex) {
        // Any negative position, meaning unset or not found, is replaced by the caller's default.
        // For example, a stored height of 0 looks up "0cm", gets -1, and the height dialog then
        // opens on "170cm" at position 30.
        picker.setInitIndex(index < 0 ? defaultIndex : index);
    }

    private void addDistrictPicker(PickerDialog dialog, int index, String value) {
        // Removes the wheel at position 1 and appends a new one, so the city wheel always stays
        // the second and last column. The field is reassigned as well, which keeps the location
        // onConfirm reading the wheel that is actually on screen.
        dialog.removePicker(1);
        subDistrictPicker = createDistrictPicker(UserDataUtils.getDistricts(), index);
        dialog.addPicker(subDistrictPicker);
    }

    private void setFieldText(TextView textView, String value) {
        // The label drawables are cleared only once the row holds a non-empty value, and an empty
        // value leaves them as they are. This expects every value view to sit in a ViewGroup whose
        // first child is a TextView label. Any other layout would throw a ClassCastException here.
        textView.setText(value);

        if (StringUtils.isNotEmpty(value)) {
            TextView label = (TextView) ((ViewGroup) textView.getParent()).getChildAt(0);
            label.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    private void addIndustryPicker(PickerDialog dialog, int index, String value) {
        // Rebuilds the profession wheel whenever the industry wheel moves. The saved profession is
        // preselected only when the new industry is the one stored on the user. Otherwise null is
        // passed, so createPicker starts at the first profession.
        dialog.removePicker(1);
        String profession = user.getIndustry() == index ? user.getProfession() : null;
        dialog.addPicker(createPicker(UserDataUtils.getChildOccupationNames(index), profession));
    }

    private void initViews() {
        nickEdit = (EditText) findViewById(R.id.edit_nick);
        heightView = (TextView) findViewById(R.id.tv_height);
        weightView = (TextView) findViewById(R.id.tv_weight);
        constellationView = (TextView) findViewById(R.id.tv_constellation);
        nationView = (TextView) findViewById(R.id.tv_nation);
        incomeView = (TextView) findViewById(R.id.tv_income);
        marriageView = (TextView) findViewById(R.id.tv_marriage);
        childrenView = (TextView) findViewById(R.id.tv_children);
        childrenLayout = findViewById(R.id.layout_children);
        industryView = (TextView) findViewById(R.id.tv_industry);
        locationView = (TextView) findViewById(R.id.tv_location);
        birthPlaceView = (TextView) findViewById(R.id.tv_birthPlace);
        expectMarryTimeView = (TextView) findViewById(R.id.tv_expect_marry_time);
        drinkView = (TextView) findViewById(R.id.tv_drink);
        smokeView = (TextView) findViewById(R.id.tv_smoke);
        faithView = (TextView) findViewById(R.id.tv_faith);
        singleChildView = (TextView) findViewById(R.id.tv_single_child);

        // Three input filters are attached to the nickname field in a fixed order, with a limit of
        // 10 set by LengthLimitFilter. The order is significant if a later filter's result depends
        // on text an earlier one has already changed.
        nickEdit.addInputFilter(new SimplifyFilter());
        nickEdit.addInputFilter(new LengthLimitFilter(10));
        nickEdit.addInputFilter(new NormalizeFilter());
        View submit = findViewById(R.id.submit);
        ViewUtils.setSelectableBackground(submit, true);
        ViewUtils.setDefaultTouchFeedback(submit);
    }

    /**
     * Fills every row from the loaded user, so it must run after initData has bound the views and
     * set the user. A negative value marks a field as unset, and its row keeps its placeholder and
     * label drawable.
     */
    private void bindUserInfo() {

        if (StringUtils.isNotEmpty(user.getNick())) {
            nickEdit.setText(user.getNick());
        }

        // A non-negative income gates a whole group: income, marriage, children, industry, height
        // and location are all written together. Inside the group they are written without
        // checking their own values, so an unset height would show as "0cm".
        if (user.getIncome() >= 0) {
            setFieldText(incomeView, UserDataUtils.getIncomeName(user.getIncome()));
            setFieldText(marriageView, UserDataUtils.getMarriageName(user.getMarriage()));
            // Marriage position 0 hides the children row. Any later position shows it along with
            // the stored has-child answer, matching the expand and collapse done in the marriage
            // dialog.
            if (user.getMarriage() > 0) {
                childrenLayout.setVisibility(View.VISIBLE);
                setFieldText(childrenView, UserDataUtils.getHasOrNoName(user.getHasChild()));
            } else {
                childrenLayout.setVisibility(View.GONE);
            }
            setFieldText(industryView, UserDataUtils.getIndustryText(user));
            setFieldText(heightView, user.getHeight() + "cm");
            String[] strings = UserDataUtils.getDistrictNames(user.getAddress());
            // getDistrictNames is expected to return at least the province name and the city name.
            // The two are joined with a space, the same format the location dialog writes.
            setFieldText(locationView, strings[0] + " " + strings[1]);
        }
        // Weight uses > 0 rather than >= 0, so a stored weight of 0 counts as unset.
        if (user.getWeight() > 0) {
            setFieldText(weightView, user.getWeight() + "kg");
        }
        if (user.getConstellation() >= 0) {
            setFieldText(constellationView, UserDataUtils.getConstellationName(user.getConstellation()));
        }
        if (user.getNation() >= 0) {
            setFieldText(nationView, UserDataUtils.getNationName(user.getNation()));
        }
        if (user.getBirthPlace() >= 0) {
            setFieldText(birthPlaceView, UserDataUtils.getProvinceName(user.getBirthPlace()));
        }
        if (user.getExpectMarryTime() >= 0) {
            setFieldText(expectMarryTimeView, UserDataUtils.getExpectMarryTimeName(user.getExpectMarryTime()));
        }
        if (user.getDrink() >= 0) {
            setFieldText(drinkView, UserDataUtils.getDrinkName(user.getDrink()));
        }
        if (user.getSmoke() >= 0) {
            setFieldText(smokeView, UserDataUtils.getDrinkName(user.getSmoke()));
        }
        if (user.getFaith() >= 0) {
            setFieldText(faithView, UserDataUtils.getFaithName(user.getFaith()));
        }
        if (user.getSingleChild() >= 0) {
            setFieldText(singleChildView, UserDataUtils.getYesOrNoName(user.getSingleChild()));
        }
    }

    @Override
    protected int getLayoutId() {
        // Returns the layout resource id for this screen's content.
        return R.layout.activity_edit_user_info;
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        userApi = new UserApi(activity);
        // Every dialog below writes into this user, and submit sends it. Edits are made to
        // whatever object UserSession returns here.
        user = UserSession.getUser();

        initViews();
        ActivityRegistry.attach(this);
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();
        bindUserInfo();
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        // Swipe-back is turned off when the screen was launched with clearTop. In that case back
        // must go through onBackPressed so that MainActivity is started.
        return !getIntent().getBooleanExtra("clearTop", false);
    }

    @Override
    public void onBackPressed() {

        // With clearTop set, back starts MainActivity as the root of a new, cleared task and
        // passes on the onRegist flag instead of returning to an earlier screen. afterBackPressed
        // runs on both paths, and also after a successful submit, since submit ends by calling
        // this method.
        if (getIntent().getBooleanExtra("clearTop", false)) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("onRegist", getIntent().getBooleanExtra("onRegist", false));
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
        afterBackPressed();
    }

    /* region onClickEvent */
    public void onClickBirthPlace(View v) {
        ViewUtils.disableClickTemporarily(v);
        // The ids passed to showDialog select the cases in onCreateDialog: 1 income, 2 height, 3
        // marriage, 4 children, 5 industry, 6 location, 7 weight, 8 constellation, 9 nation, 10
        // birth place, 11 expected marriage time, 12 drink, 13 smoke, 14 faith, 15 single child.
        // The same numbers must be kept in both places.
        showDialog(10);
    }

    public void onClickChildren(View v) {
        ViewUtils.disableClickTemporarily(v);
        showDialog(4);
    }

    public void onClickConstellation(View v) {
        ViewUtils.disableClickTemporarily(v);
        showDialog(8);
    }

    public void onClickDrink(View v) {
        ViewUtils.disableClickTemporarily(v);
        showDialog(12);
    }

    public void onClickExpectMarryTime(View v) {
        ViewUtils.disableClickTemporarily(v);
        showDialog(11);
    }

    public void onClickFaith(View v) {
        ViewUtils.disableClickTemporarily(v);
        showDialog(14);
    }

    public void onClickHeight(View v) {
        ViewUtils.disableClickTemporarily(v);
        showDialog(2);
    }

    public void onClickIncome(View v) {
        ViewUtils.disableClickTemporarily(v);
        showDialog(1);
    }

    public void onClickIndustry(View v) {
        ViewUtils.disableClickTemporarily(v);
        showDialog(5);
    }

    public void onClickLocation(View v) {
        ViewUtils.disableClickTemporarily(v);
        showDialog(6);
    }

    public void onClickMarriage(View v) {
        ViewUtils.disableClickTemporarily(v);
        showDialog(3);
    }

    public void onClickNation(View v) {
        ViewUtils.disableClickTemporarily(v);
        showDialog(9);
    }

    public void onClickSingleChild(View v) {
        ViewUtils.disableClickTemporarily(v);
        showDialog(15);
    }

    public void onClickSmoke(View v) {
        ViewUtils.disableClickTemporarily(v);
        showDialog(13);
    }

    public void onClickWeight(View v) {
        ViewUtils.disableClickTemporarily(v);
        showDialog(7);
    }
    /* endregion */

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case 1:
                final WheelPicker picker = new WheelPicker(activity);
                picker.setValues(UserDataUtils.getIncomeList());
                picker.setCyclic(false);
                // An unset income (negative) opens on position 1 rather than 0.
                initPickerIndex(picker, user.getIncome(), 1);
                PickerDialog dialog1 = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        String value = picker.getCurrentValue();
                        setFieldText(incomeView, value);
                        user.setIncome(picker.getCurrentIndex());
                    }
                };
                dialog1.addPicker(picker);
                return dialog1;
            case 2:
                ArrayList<String> heightList = new ArrayList<>();
                // Builds 91 entries from "140cm" to "230cm". A stored height outside that range,
                // or one never set, opens on "170cm".
                for (int i = 140; i <= 230; i++) {
                    heightList.add(i + "cm");
                }
                final WheelPicker heightPicker = new WheelPicker(activity);
                heightPicker.setValues(heightList);
                heightPicker.setCyclic(false);
                initPickerIndex(heightPicker, heightList.indexOf(user.getHeight() + "cm"), heightList.indexOf("170cm"));
                PickerDialog dialog2 = new PickerDialog(activity) {

                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        String value = heightPicker.getCurrentValue();
                        // Recovers the number from the label by splitting on the unit. For
                        // example, "175cm" splits to "175", which parses to 175.
                        int height = Integer.parseInt(value.split("cm")[0]);
                        setFieldText(heightView, value);
                        user.setHeight(height);
                    }
                };
                dialog2.addPicker(heightPicker);
                return dialog2;
            case 3:
                final WheelPicker marriagePicker = new WheelPicker(activity);
                marriagePicker.setValues(UserDataUtils.getMarriageList());
                marriagePicker.setCyclic(false);
                initPickerIndex(marriagePicker, user.getMarriage(), 0);

                PickerDialog dialog3 = new PickerDialog(activity) {

                    // Expands the children row and refreshes its text from the has-child value
                    // already on the user. It runs 200 ms after confirm, while a collapse starts
                    // at once.
                    private void showChildrenLayout() {
                        ViewUtils.expandFromZero(childrenLayout, 1, 200);
                        setFieldText(childrenView, UserDataUtils.getHasOrNoName(user.getHasChild()));
                    }

                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        // Position 0 of the marriage list is the only choice that hides the
                        // children row, the same rule bindUserInfo uses.
                        if (marriagePicker.getCurrentIndex() > 0) {
                            ThreadUtils.runOnMainThread(this::showChildrenLayout, 200L);
                        } else {
                            ViewUtils.collapseToZero(childrenLayout, 1, 200);
                        }
                        String value = marriagePicker.getCurrentValue();
                        setFieldText(marriageView, value);
                        user.setMarriage(marriagePicker.getCurrentIndex());
                    }
                };
                dialog3.addPicker(marriagePicker);
                return dialog3;
            case 4:
                final WheelPicker childrenPicker = new WheelPicker(activity);
                childrenPicker.setValues(UserDataUtils.getHasOrNoList());
                childrenPicker.setCyclic(false);
                initPickerIndex(childrenPicker, user.getHasChild(), 0);
                PickerDialog dialog4 = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        String value = childrenPicker.getCurrentValue();
                        setFieldText(childrenView, value);
                        user.setHasChild(childrenPicker.getCurrentIndex());
                    }
                };
                dialog4.addPicker(childrenPicker);
                return dialog4;
            case 5:
                final WheelPicker indusIndustryPicker = new WheelPicker(activity);
                indusIndustryPicker.setValues(UserDataUtils.getOccupationNames());
                indusIndustryPicker.setCyclic(false);
                initPickerIndex(indusIndustryPicker, user.getIndustry(), 0);
                PickerDialog dialog5 = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        String topValue = indusIndustryPicker.getCurrentValue();
                        // The profession wheel is read through getPicker(1) rather than a captured
                        // variable, because addIndustryPicker replaces it whenever the industry
                        // changes. The row text joins the two names with "·". The industry is
                        // saved as its wheel position and the profession as its text.
                        String subValue = dialog.getPicker(1).getCurrentValue();
                        setFieldText(industryView, topValue + "·" + subValue);
                        user.setIndustry(indusIndustryPicker.getCurrentIndex());
                        user.setProfession(subValue);
                    }
                };

                dialog5.addPicker(indusIndustryPicker);

                // The initial profession wheel is built for the stored industry. After that, the
                // change listener keeps column 1 in step with column 0.
                dialog5.addPicker(createPicker(
                        UserDataUtils.getChildOccupationNames(user.getIndustry()),
                        user.getProfession()));
                indusIndustryPicker.setOnChangeListener((index, value) -> addIndustryPicker(dialog5, index, value));
                return dialog5;
            case 6:
                ArrayList<String> provinces = new ArrayList<>();
                ArrayList<DistrictBean> districts = UserDataUtils.getDistricts();
                for (DistrictBean district : districts) {
                    provinces.add(district.getName());
                }

                final WheelPicker districtPicker = new WheelPicker(activity);
                districtPicker.setValues(provinces);
                districtPicker.setCyclic(false);
                // The stored address divided by 1000 gives the province id, which selects the
                // first wheel. For example, 11005 selects province id 11.
                int index0 = districts.indexOf(new DistrictBean(user.getAddress()/1000));
                initPickerIndex(districtPicker, index0, 0);
                PickerDialog dialog6 = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        String topValue = districtPicker.getCurrentValue();
                        String subValue = dialog.getPicker(1).getCurrentValue();
                        setFieldText(locationView, topValue + " " + subValue);
                        DistrictBean district = UserDataUtils.getDistricts().get(districtPicker.getCurrentIndex());
                        int provinceId = district.getId();
                        // The city comes from the subDistrictPicker field, which addDistrictPicker
                        // keeps pointing at the current second column. For example, province id 11
                        // and city id 5 save as 11 * 1000 + 5 = 11005.
                        int cityId = district.getChild().get(subDistrictPicker.getCurrentIndex()).getId();
                        user.setAddress(provinceId * 1000 + cityId);
                    }
                };

                dialog6.addPicker(districtPicker);

                // The first city wheel is built for the same province index chosen above, so both
                // columns open consistent with each other.
                subDistrictPicker = createDistrictPicker(districts, index0 < 0 ? 0 : index0);
                dialog6.addPicker(subDistrictPicker);
                districtPicker.setOnChangeListener((index, value) -> addDistrictPicker(dialog6, index, value));
                return dialog6;
            case 7:
                ArrayList<String> weightList = new ArrayList<>();
                // Builds 171 entries from "30kg" to "200kg". A stored weight of 0, or one outside
                // that range, opens on "50kg" at position 20.
                for (int i = 30; i <= 200; i++) {
                    weightList.add(i + "kg");
                }
                final WheelPicker weightPicker = new WheelPicker(activity);
                weightPicker.setValues(weightList);
                weightPicker.setCyclic(false);
                initPickerIndex(weightPicker, weightList.indexOf(user.getWeight() + "kg"), weightList.indexOf("50kg"));
                PickerDialog dialog7 = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        String value = weightPicker.getCurrentValue();
                        // For example, "65kg" splits to "65", which parses to 65.
                        int weight = Integer.parseInt(value.split("kg")[0]);
                        setFieldText(weightView, value);
                        user.setWeight(weight);
                    }
                };
                dialog7.addPicker(weightPicker);
                return dialog7;
            case 8:
                final WheelPicker constellationPicker = new WheelPicker(activity);
                constellationPicker.setValues(UserDataUtils.getConstellationList());
                constellationPicker.setCyclic(false);
                // In this case and the similar ones below, the stored value is used directly as
                // the wheel position. Any negative value opens on position 0, except for expected
                // marriage time, which defaults to 1.
                initPickerIndex(constellationPicker, user.getConstellation(), 0);
                PickerDialog dialog8 = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        String value = constellationPicker.getCurrentValue();
                        setFieldText(constellationView, value);
                        user.setConstellation(constellationPicker.getCurrentIndex());
                    }
                };
                dialog8.addPicker(constellationPicker);
                return dialog8;
            case 9:
                final WheelPicker nationPicker = new WheelPicker(activity);
                nationPicker.setValues(UserDataUtils.getNationList());
                nationPicker.setCyclic(false);
                initPickerIndex(nationPicker, user.getNation(), 0);
                PickerDialog dialog9 = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        String value = nationPicker.getCurrentValue();
                        setFieldText(nationView, value);
                        user.setNation(nationPicker.getCurrentIndex());
                    }
                };
                dialog9.addPicker(nationPicker);
                return dialog9;
            case 10:
                ArrayList<String> provinceName2 = new ArrayList<>();
                for (DistrictBean bean : UserDataUtils.getDistricts()) {
                    provinceName2.add(bean.getName());
                }

                final WheelPicker birthPlacePicker = new WheelPicker(activity);
                birthPlacePicker.setValues(provinceName2);
                birthPlacePicker.setCyclic(false);
                initPickerIndex(birthPlacePicker,
                        UserDataUtils.getDistricts().indexOf(new DistrictBean(user.getBirthPlace()/1000)), 0);
                PickerDialog dialog10 = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        String value = birthPlacePicker.getCurrentValue();
                        setFieldText(birthPlaceView, value);
                        int id = UserDataUtils.getDistricts().get(birthPlacePicker.getCurrentIndex()).getId();
                        // Birth place keeps the address encoding with the city part left at 0. For
                        // example, province id 11 is saved as 11000.
                        user.setBirthPlace(id * 1000);
                    }
                };
                dialog10.addPicker(birthPlacePicker);
                return dialog10;
            case 11:
                final WheelPicker expectMarryTimePicker = new WheelPicker(activity);
                expectMarryTimePicker.setValues(UserDataUtils.getExpectMarryTimeList());
                expectMarryTimePicker.setCyclic(false);
                initPickerIndex(expectMarryTimePicker, user.getExpectMarryTime(), 1);
                PickerDialog dialog11 = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        String value = expectMarryTimePicker.getCurrentValue();
                        setFieldText(expectMarryTimeView, value);
                        user.setExpectMarryTime(expectMarryTimePicker.getCurrentIndex());
                    }
                };
                dialog11.addPicker(expectMarryTimePicker);
                return dialog11;
            case 12:
                final WheelPicker drinkPicker = new WheelPicker(activity);
                drinkPicker.setValues(UserDataUtils.getDrinkList());
                drinkPicker.setCyclic(false);
                initPickerIndex(drinkPicker, user.getDrink(), 0);
                PickerDialog dialog13 = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        String value = drinkPicker.getCurrentValue();
                        setFieldText(drinkView, value);
                        user.setDrink(drinkPicker.getCurrentIndex());
                    }
                };
                dialog13.addPicker(drinkPicker);
                return dialog13;
            case 13:
                final WheelPicker smokePicker = new WheelPicker(activity);
                smokePicker.setValues(UserDataUtils.getDrinkList());
                smokePicker.setCyclic(false);
                initPickerIndex(smokePicker, user.getSmoke(), 0);
                PickerDialog dialog14 = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        String value = smokePicker.getCurrentValue();
                        setFieldText(smokeView, value);
                        user.setSmoke(smokePicker.getCurrentIndex());
                    }
                };
                dialog14.addPicker(smokePicker);
                return dialog14;
            case 14:
                final WheelPicker faithPicker = new WheelPicker(activity);
                faithPicker.setValues(UserDataUtils.getFaithList());
                faithPicker.setCyclic(false);
                initPickerIndex(faithPicker, user.getFaith(), 0);
                PickerDialog dialog15 = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        String value = faithPicker.getCurrentValue();
                        setFieldText(faithView, value);
                        user.setFaith(faithPicker.getCurrentIndex());
                    }
                };
                dialog15.addPicker(faithPicker);
                return dialog15;
            case 15:
                final WheelPicker singleChildPicker = new WheelPicker(activity);
                singleChildPicker.setValues(UserDataUtils.getYesOrNoList());
                singleChildPicker.setCyclic(false);
                initPickerIndex(singleChildPicker, user.getSingleChild(), 0);
                PickerDialog dialog16 = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        String value = singleChildPicker.getCurrentValue();
                        setFieldText(singleChildView, value);
                        user.setSingleChild(singleChildPicker.getCurrentIndex());
                    }
                };
                dialog16.addPicker(singleChildPicker);
                return dialog16;
            default:
                return super.onCreateDialog(id);
        }
    }

    public void submit(View v) {
        ViewUtils.disableClickTemporarily(v);

        // The nickname is trimmed before it is saved. Every picker value was already written to
        // the user when its dialog was confirmed, so only the nickname is collected here.
        String realname = nickEdit.getText().toString().trim();

        user.setNick(realname);
        user.setImgUrl(user.getImgUrl());

        // If validate returns false, the method stops here: nothing is sent and the screen stays
        // open.
        if (!ValidateUtils.validateUserInfo(user))
            return;

        // The request runs with a listener. On success it leaves the screen through onBackPressed,
        // so the clearTop navigation applies after saving as well.
        ApiTask requestTask = userApi.updateUser(user).startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult data) {
                EditUserInfoActivity.this.onBackPressed();
                super.onSuccess(data);
            }

            @Override
            public void onFinish(ApiTask task) {
                super.onFinish(task);
                // Each task is held in requestTasks from the moment it starts until it finishes,
                // whether or not it succeeds. Removing it here keeps the list from growing with
                // every submit.
                requestTasks.remove(task);
            }
        });
        requestTasks.add(requestTask);
    }
}
