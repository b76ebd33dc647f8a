/*
 * Lets the user edit a private copy of the session user's MateStandardBean and send it to the
 * server. Each field row opens a numbered managed dialog built in onCreateDialog. Single-wheel
 * dialogs map wheel index i to stored value i-1, so index 0 is the unlimited entry and stores -1.
 * Age, height and weight use two wheels, and the right wheel is rebuilt whenever the left wheel
 * moves. Confirming a dialog writes into mateStandard and calls the matching refresh method to
 * redraw its row. submit posts the whole copy and leaves the screen on success.
 */
package me.jaldavan.ui.activity.self;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.DistrictBean;
import me.jaldavan.model.bean.MateStandardBean;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.PickerDialog;
import me.jaldavan.widget.WheelPicker;
import me.jaldavan.widget.font.TextView;

public class EditMateStandardActivity extends BaseActivity {

    /**
     * The working copy that every dialog edits and every refresh method reads; submit sends
     * exactly this object.
     */
    private MateStandardBean mateStandard;
    private UserApi requester;
    private String unlimitedText;
    private TextView tvAge, tvHeight, tvWeight, tvDrink, tvDegree, tvSmoke, tvSingleChild, tvIncome, tvBirthPlace;
    /**
     * Distance from the right wheel's first entry to its selected value, one per range; the setup
     * methods treat zero as unknown and then derive it from the saved range.
     */
    private int heightDiff, weightDiff, ageDiff;

    /**
     * A copy of the session user's standard is taken when the activity is created. Edits change the
     * copy; the session user gets it only when the server accepts it.
     */
    public EditMateStandardActivity() {
        // Runs in the constructor, before onCreate, so UserSession.getUser() and its standard are
        // dereferenced at that point and must both be non-null when the activity is instantiated.
        Parcel parcel = Parcel.obtain();
        UserSession.getUser().getMateStandard().writeToParcel(parcel, 0);
        // The parcel must be rewound after writing, otherwise createFromParcel would start reading
        // at the end of the written data.
        parcel.setDataPosition(0);
        this.mateStandard = MateStandardBean.CREATOR.createFromParcel(parcel);
        parcel.recycle();
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_mate_standard;
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        // activity comes from BaseActivity and must be ready by initData, as must the layout used
        // by initViews.
        requester = new UserApi(activity);
        initViews();
    }

    @Override
    public void onBackPressed() {
        // enterFromLeft runs after super.onBackPressed; submit reuses this method to close the
        // screen after a successful save.
        super.onBackPressed();
        enterFromLeft();
    }

    /**
     * The unlimited text must be loaded before refreshAllFields, because every refresh method falls
     * back to it.
     */
    private void initViews() {
        unlimitedText = getString(R.string.str_unlimited);
        tvSmoke = (TextView) findViewById(R.id.tv_smoke);
        tvDrink = (TextView) findViewById(R.id.tv_drink);
        tvSingleChild = (TextView) findViewById(R.id.tv_single_child);
        tvBirthPlace = (TextView) findViewById(R.id.tv_birthPlace);
        tvIncome = (TextView) findViewById(R.id.tv_income);
        tvDegree = (TextView) findViewById(R.id.tv_degree);
        tvAge = (TextView) findViewById(R.id.tv_age);
        tvHeight = (TextView) findViewById(R.id.tv_height);
        tvWeight = (TextView) findViewById(R.id.tv_weight);
        View submit = findViewById(R.id.submit);
        ViewUtils.setSelectableBackground(submit, true);
        ViewUtils.setDefaultTouchFeedback(submit);
        refreshAllFields();
    }

    private void refreshAllFields() {
        refreshSmoke();
        refreshDrink();
        refreshSingleChild();
        refreshBirthPlace();
        refreshIncome();
        refreshDegree();
        refreshAge();
        refreshHeight();
        refreshWeight();
    }

    /**
     * Shows "min-max" with units, or the unlimited text when the minimum is zero or below; the
     * confirm handler stores -1 for both ends when unlimited is picked.
     */
    private void refreshHeight() {
        String text;
        if (mateStandard.getMinHeight() <= 0 || mateStandard.getMinHeight() <= 0) {
            text = unlimitedText;
        } else {
            text = mateStandard.getMinHeight() + "cm" + "-" + mateStandard.getMaxHeight() + "cm";
        }
        tvHeight.setText(text);
    }

    private void refreshWeight() {
        String text;
        if (mateStandard.getMinWeight() <= 0 || mateStandard.getMinWeight() <= 0) {
            text = unlimitedText;
        } else {
            text = mateStandard.getMinWeight() + "kg" + "-" + mateStandard.getMaxWeight() + "kg";
        }
        tvWeight.setText(text);
    }

    private void refreshAge() {
        String text;
        if (mateStandard.getMinAge() <= 0 || mateStandard.getMinAge() <= 0) {
            text = unlimitedText;
        } else {
            text = mateStandard.getMinAge() + "岁" + "-" + mateStandard.getMaxAge() + "岁";
        }
        tvAge.setText(text);
    }

    /**
     * Appends the same suffix that case 6 adds to every degree entry, so the row matches the wheel
     * text.
     */
    private void refreshDegree() {
        String text;
        if (mateStandard.getDegree() < 0) {
            text = unlimitedText;
        } else {
            text = UserDataUtils.getDegreeName(mateStandard.getDegree()) + "及以上";
        }
        tvDegree.setText(text);
    }

    private void refreshIncome() {
        String text;
        if (mateStandard.getIncome() < 0) {
            text = unlimitedText;
        } else {
            int income = mateStandard.getIncome();
            text = UserDataUtils.getIncomeName(income);
        }
        tvIncome.setText(text);

    }

    /**
     * Birth place is stored as a province id times 1000, so any value under 1000, including the -1
     * stored for unlimited, shows the unlimited text.
     */
    private void refreshBirthPlace() {
        String text;
        if (mateStandard.getBirthPlace() < 1000) {
            text = unlimitedText;
        } else {
            text = UserDataUtils.getProvinceName(mateStandard.getBirthPlace());
        }
        tvBirthPlace.setText(text);
    }

    private void refreshSingleChild() {
        String text;
        if (mateStandard.getSingleChild() < 0) {
            text = unlimitedText;
        } else {
            text = UserDataUtils.getYesOrNoName(mateStandard.getSingleChild());
        }
        tvSingleChild.setText(text);
    }

    private void refreshDrink() {
        String text;
        if (mateStandard.getDrink() < 0) {
            text = unlimitedText;
        } else {
            text = UserDataUtils.getDrinkName(mateStandard.getDrink());
        }
        tvDrink.setText(text);
    }

    private void refreshSmoke() {
        String text;
        if (mateStandard.getSmoke() < 0) {
            text = unlimitedText;
        } else {
            text = UserDataUtils.getDrinkName(mateStandard.getSmoke());
        }
        tvSmoke.setText(text);
    }

    /**
     * Each handler briefly disables the clicked view, which guards against opening twice on a
     * double tap, then shows a dialog id: 1 income, 2 birth place, 3 drink, 4 smoke, 5 single
     * child, 6 degree, 7 age, 8 height, 9 weight.
     */
    public void onClickAge(View view) {
        ViewUtils.disableClickTemporarily(view);
        showDialog(7);
    }

    public void onClickBirthPlace(View view) {
        ViewUtils.disableClickTemporarily(view);
        showDialog(2);
    }

    public void onClickDegree(View view) {
        ViewUtils.disableClickTemporarily(view);
        showDialog(6);
    }

    public void onClickDrink(View view) {
        ViewUtils.disableClickTemporarily(view);
        showDialog(3);
    }

    public void onClickHeight(View view) {
        ViewUtils.disableClickTemporarily(view);
        showDialog(8);
    }

    public void onClickIncome(View view) {
        ViewUtils.disableClickTemporarily(view);
        showDialog(1);
    }

    public void onClickSingleChild(View view) {
        ViewUtils.disableClickTemporarily(view);
        showDialog(5);
    }

    public void onClickSmoke(View view) {
        ViewUtils.disableClickTemporarily(view);
        showDialog(4);
    }

    public void onClickWeight(View view) {
        ViewUtils.disableClickTemporarily(view);
        showDialog(9);
    }

    /**
     * Records how far the picked maximum sits above the right wheel's first entry; for example,
     * start 21 and "30岁" give ageDiff 9, which setupAgePicker reuses when the left wheel moves.
     */
    private void onAgePicked(int minAge, int minPos, String value) {
        ageDiff = Integer.parseInt(value.split("岁")[0]) - minAge;
    }

    private void onHeightPicked(int minHeight, int pos, String value) {
        heightDiff = Integer.parseInt(value.split("cm")[0]) - minHeight;
    }

    private void onWeightPicked(int minWeight, int pos, String value) {
        weightDiff = Integer.parseInt(value.split("kg")[0]) - minWeight;
    }


    /**
     * Android's managed dialogs call this only once per id and reuse the result on later
     * showDialog calls, so each wheel's initial position comes from mateStandard as it was at
     * first creation. Cases 1 and 3 to 6 break to the shared tail that adds picker; the other
     * cases return their own dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        WheelPicker picker;
        PickerDialog dialog;
        switch (id) {
            case 1: {
                picker = new WheelPicker(activity);
                List<String> incomeList = UserDataUtils.getIncomeList();
                List<String> displayIncome = DensityUtils.toDisplayList(incomeList);
                displayIncome.add(0, unlimitedText);
                picker.setValues(displayIncome);
                picker.setCyclic(false);
                // A stored value of -1 lands on index 0, the unlimited entry, and stored income 2
                // lands on index 3; anything below -1 falls back to 0 in applyInitIndex.
                applyInitIndex(picker, mateStandard.getIncome() + 1, 0);
                // picker is reassigned in several cases, so it is not effectively final; the
                // anonymous class needs this final copy.
                WheelPicker incomePicker = picker;
                dialog = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        // This is the inverse of the initial index, so index 0 stores -1 and index
                        // 3 stores 2.
                        mateStandard.setIncome(incomePicker.getCurrentIndex() - 1);
                        refreshIncome();
                    }
                };
                break;
            }
            case 2: {
                List<String> displayProvinces = new ArrayList<>();
                displayProvinces.add(unlimitedText);
                List<DistrictBean> provinces = UserDataUtils.getDistricts();
                for (DistrictBean district : provinces) {
                    displayProvinces.add(district.getName());
                }
                WheelPicker provincePicker = new WheelPicker(activity);
                provincePicker.setValues(displayProvinces);
                provincePicker.setCyclic(false);
                // Looks up the province by birthPlace/1000 through DistrictBean.equals, so 11000
                // searches for id 11; a miss yields -1, and adding 1 gives index 0, the unlimited
                // entry.
                int initPosition = provinces.indexOf(new DistrictBean(mateStandard
                        .getBirthPlace() / 1000)) + 1;
                applyInitIndex(provincePicker, initPosition, 0);
                PickerDialog provinceDialog = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        if (provincePicker.getCurrentIndex() == 0) {
                            mateStandard.setBirthPlace(-1);
                        } else {
                            // Entries after the unlimited entry follow getDistricts order, so
                            // wheel index n maps to district n-1; its id is scaled back by 1000 to
                            // match the stored format.
                            DistrictBean district = UserDataUtils.getDistricts().get(provincePicker
                                    .getCurrentIndex() - 1);
                            mateStandard.setBirthPlace((district.getId()) * 1000);
                        }
                        refreshBirthPlace();
                    }
                };
                provinceDialog.addPicker(provincePicker);
                return provinceDialog;
            }
            case 3: {
                picker = new WheelPicker(activity);
                List<String> drink = DensityUtils.toDisplayList(UserDataUtils.getDrinkList());
                drink.add(0, unlimitedText);
                picker.setValues(drink);
                picker.setCyclic(false);
                applyInitIndex(picker, mateStandard.getDrink() + 1, 0);
                WheelPicker drinkPicker = picker;
                dialog = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        mateStandard.setDrink(drinkPicker.getCurrentIndex() - 1);
                        refreshDrink();
                    }
                };
                break;
            }
            case 4: {
                picker = new WheelPicker(activity);
                List<String> smoke = DensityUtils.toDisplayList(UserDataUtils.getDrinkList());
                smoke.add(0, unlimitedText);
                picker.setValues(smoke);
                picker.setCyclic(false);
                applyInitIndex(picker, mateStandard.getSmoke() + 1, 0);
                WheelPicker smokePicker = picker;
                dialog = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        mateStandard.setSmoke(smokePicker.getCurrentIndex() - 1);
                        refreshSmoke();
                    }
                };
                break;
            }
            case 5: {
                picker = new WheelPicker(activity);
                List<String> marryState = DensityUtils.toDisplayList(UserDataUtils.getYesOrNoList());
                marryState.add(0, unlimitedText);
                picker.setValues(marryState);
                picker.setCyclic(false);
                applyInitIndex(picker, mateStandard.getSingleChild() + 1, 0);
                WheelPicker singleChildPicker = picker;
                dialog = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        mateStandard.setSingleChild(singleChildPicker.getCurrentIndex() - 1);
                        refreshSingleChild();
                    }
                };
                break;
            }
            case 6: {
                picker = new WheelPicker(activity);
                List<String> degree = new ArrayList<>();
                degree.add(unlimitedText);
                List<String> degreeList = UserDataUtils.getDegreeList();
                for (String d : degreeList) {
                    degree.add(d + "及以上");
                }
                picker.setValues(degree);
                picker.setCyclic(false);
                applyInitIndex(picker, mateStandard.getDegree() + 1, 0);
                WheelPicker degreePicker = picker;
                dialog = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        mateStandard.setDegree(degreePicker.getCurrentIndex() - 1);
                        refreshDegree();
                    }
                };
                break;
            }
            case 9: {
                List<String> weights = new ArrayList<>();
                weights.add(unlimitedText);
                int minWeightValue = 30;
                int maxWeightValue = 200;
                // Index 0 is the unlimited entry and index k is (29+k)kg, for example index 11 is
                // "40kg"; 200 itself is excluded by the loop bound.
                for (int i = minWeightValue; i < maxWeightValue; i++) {
                    weights.add(i + "kg");
                }
                WheelPicker minWeightPicker = new WheelPicker(activity);
                minWeightPicker.setValues(weights);
                minWeightPicker.setCyclic(false);
                int weight = mateStandard.getMinWeight();
                // A saved minimum that is not in the list, such as -1, puts the left wheel on 40kg
                // rather than on the unlimited entry.
                int index = weights.indexOf(weight + "kg");
                if (index < 0) {
                    index = weights.indexOf("40kg");
                }
                minWeightPicker.setInitIndex(index);
                PickerDialog weightDialog = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        if (minWeightPicker.getCurrentIndex() == 0) {
                            mateStandard.setMinWeight(-1);
                            mateStandard.setMaxWeight(-1);
                        } else {
                            // The text before the unit is the number, so "55kg" parses to 55; the
                            // maximum is read from the weightPicker field, which holds the right
                            // wheel built most recently.
                            int minWeight = Integer.parseInt(minWeightPicker.getCurrentValue().split("kg")[0]);
                            mateStandard.setMinWeight(minWeight);
                            int maxWeight = Integer.parseInt(weightPicker.getCurrentValue()
                                    .split("kg")[0]);
                            mateStandard.setMaxWeight(maxWeight);
                        }
                        refreshWeight();
                    }
                };
                // This must run before the addPicker calls below, because it assigns the
                // weightPicker field that the second addPicker passes in. It receives the left
                // wheel's index rather than a weight value.
                setupWeightPicker(index);
                weightDialog.addPicker(minWeightPicker);
                weightDialog.addPicker(weightPicker);
                // Every scroll of the left wheel replaces the right wheel, so its range always
                // starts above the current minimum.
                minWeightPicker.setOnChangeListener((position, value) ->
                        attachWeightPicker(weightDialog, position, value));
                return weightDialog;
            }
            case 8: {
                List<String> heights = new ArrayList<>();
                heights.add(unlimitedText);
                int minHeightValue = 140;
                int maxHeightValue = 230;
                for (int i = minHeightValue; i < maxHeightValue; i++) {
                    heights.add(i + "cm");
                }
                WheelPicker minHeightPicker = new WheelPicker(activity);
                minHeightPicker.setValues(heights);
                minHeightPicker.setCyclic(false);
                int h = mateStandard.getMinHeight();
                int index = heights.indexOf(h + "cm");
                if (index < 0) {
                    // Unlike the weight and age cases, an unknown minimum falls back to the first
                    // real value, 140cm at index 1.
                    index = heights.indexOf(minHeightValue + "cm");
                }
                minHeightPicker.setInitIndex(index);
                PickerDialog heightDialog = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        if (minHeightPicker.getCurrentIndex() == 0) {
                            mateStandard.setMinHeight(-1);
                            mateStandard.setMaxHeight(-1);
                        } else {
                            int minAge = Integer.parseInt(minHeightPicker.getCurrentValue().split("cm")[0]);
                            mateStandard.setMinHeight(minAge);
                            int maxAge = Integer.parseInt(heightPicker.getCurrentValue().split("cm")[0]);
                            mateStandard.setMaxHeight(maxAge);
                        }
                        refreshHeight();
                    }
                };
                setupHeightPicker(index);
                heightDialog.addPicker(minHeightPicker);
                heightDialog.addPicker(heightPicker);
                minHeightPicker.setOnChangeListener((position, value) ->
                        attachHeightPicker(heightDialog, position, value));
                return heightDialog;
            }

            case 7: {
                List<String> ages = new ArrayList<>();
                ages.add(unlimitedText);
                int minAgeValue = 18;
                int maxAgeValue = 70;
                for (int i = minAgeValue; i < maxAgeValue; i++) {
                    ages.add(i + "岁");
                }
                WheelPicker minAgePicker = new WheelPicker(activity);
                minAgePicker.setValues(ages);
                minAgePicker.setCyclic(false);
                int a = mateStandard.getMinAge();
                int index = ages.indexOf(a + "岁");
                if (index < 0) {
                    // An unknown minimum, including the -1 stored for unlimited, opens the left
                    // wheel at 20岁 instead of on the unlimited entry.
                    index = ages.indexOf("20岁");
                }
                minAgePicker.setInitIndex(index);
                PickerDialog ageDialog = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        if (minAgePicker.getCurrentIndex() == 0) {
                            mateStandard.setMinAge(-1);
                            mateStandard.setMaxAge(-1);
                        } else {
                            int minAge = Integer.parseInt(minAgePicker.getCurrentValue().split("岁")[0]);
                            mateStandard.setMinAge(minAge);
                            int maxAge = Integer.parseInt(agePicker.getCurrentValue().split("岁")[0]);
                            mateStandard.setMaxAge(maxAge);
                        }
                        refreshAge();
                    }
                };
                setupAgePicker(index);
                ageDialog.addPicker(minAgePicker);
                ageDialog.addPicker(agePicker);
                minAgePicker.setOnChangeListener((position, value) ->
                        attachAgePicker(ageDialog, position, value));

                return ageDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
        dialog.addPicker(picker);
        return dialog;
    }

    /**
     * Negative indexes are replaced by defaultIndex; values beyond the list length are passed on
     * unchanged.
     */
    private void applyInitIndex(WheelPicker picker, int index, int defaultIndex) {
        index = index < 0 ? defaultIndex : index;
        picker.setInitIndex(index);
    }

    private WheelPicker agePicker;
    /**
     * Called on every change of the left age wheel with its new position; setWheelCount(1) runs
     * before the rebuilt right wheel is added.
     */
    private void attachAgePicker(PickerDialog dialog, int pos, String value) {
        dialog.setWheelCount(1);
        setupAgePicker(pos);
        dialog.addPicker(agePicker);
    }
    /**
     * Takes the left wheel's index, not an age; adding 18 turns index k into the value one year
     * above the left entry, so index 3 ("20岁") starts the right wheel at 21岁 and runs through 70岁.
     */
    private void setupAgePicker(int minAge) {
        List<String> items = new ArrayList<>();

        agePicker = new WheelPicker(activity);

        // 左侧选中“不限”时右侧只放一个空项
        if(minAge <= 0) {
            items.add("");
            agePicker.setValues(items);
            agePicker.setCyclic(false);
            return;
        }

        minAge += 18;
        int maxAge = 70;
        if(minAge > maxAge) {
            minAge = maxAge;
        }
        for (int i = minAge; i <= maxAge; i++) {
            items.add(i + "岁");
        }
        agePicker.setValues(items);
        agePicker.setCyclic(false);
        if(ageDiff == 0) {
            // The subtraction of 1 offsets the one-year shift of the first entry; a saved 25 to 35
            // gives 9, and 26+9 selects 35岁 again.
            ageDiff = mateStandard.getMaxAge() - mateStandard.getMinAge() - 1;
        }
        if(ageDiff <= 0) {
            // With no saved range, the right wheel defaults to four steps above its first entry.
            ageDiff = 4;
        }
        int initIndex = items.indexOf((minAge + ageDiff) + "岁");
        // 调整滑轮
        if(initIndex < 0) {
            // When the target runs past 70, as with a start of 68 and a gap of 9, the last entry
            // is chosen and the gap is reset to 1.
            initIndex = items.size() - 1;
            ageDiff = 1;
        }
        agePicker.setInitIndex(initIndex);
        // The lambda needs an effectively final copy because minAge was reassigned above.
        int startAge = minAge;
        agePicker.setOnChangeListener((position, value) ->
                onAgePicked(startAge, position, value));
    }

    private WheelPicker heightPicker;
    private void attachHeightPicker(PickerDialog dialog, int pos, String value) {
        dialog.setWheelCount(1);
        setupHeightPicker(pos);
        dialog.addPicker(heightPicker);
    }
    /**
     * Mirrors setupAgePicker for 140 to 230cm: index k starts the list at (140+k)cm, one above the
     * left value, and heightDiff sets the selection with the same fallbacks.
     */
    private void setupHeightPicker(int minHeight) {
        List<String> items = new ArrayList<>();

        heightPicker = new WheelPicker(activity);

        // 左侧选中“不限”时右侧只放一个空项
        if(minHeight <= 0) {
            items.add("");
            heightPicker.setValues(items);
            heightPicker.setCyclic(false);
            return;
        }

        minHeight += 140;
        int maxHeight = 230;
        if(minHeight > maxHeight) {
            minHeight = maxHeight;
        }
        for (int i = minHeight; i <= maxHeight; i++) {
            items.add(i + "cm");
        }
        heightPicker.setValues(items);
        heightPicker.setCyclic(false);
        if(heightDiff == 0) {
            // Minus 1 again offsets the shifted first entry, so a saved 160 to 175 with a start of
            // 161 reselects 175cm.
            heightDiff = mateStandard.getMaxHeight() - mateStandard.getMinHeight() - 1;
        }
        if(heightDiff <= 0) {
            heightDiff = 4;
        }
        int initIndex = items.indexOf((minHeight + heightDiff) + "cm");
        // 调整滑轮
        if(initIndex < 0) {
            initIndex = items.size() - 1;
            heightDiff = 1;
        }
        heightPicker.setInitIndex(initIndex);
        int startHeight = minHeight;
        heightPicker.setOnChangeListener((position, value) ->
                onHeightPicked(startHeight, position, value));
    }

    private WheelPicker weightPicker;
    private void attachWeightPicker(PickerDialog dialog, int pos, String value) {
        dialog.setWheelCount(1);
        setupWeightPicker(pos);
        dialog.addPicker(weightPicker);
    }
    /**
     * Mirrors the age version for 30 to 200kg: left index 11 (40kg) gives 41kg to 200kg, and index
     * 0 gives a single empty entry.
     */
    private void setupWeightPicker(int minWeight) {
        List<String> items = new ArrayList<>();

        weightPicker = new WheelPicker(activity);

        // 左侧选中“不限”时右侧只放一个空项
        if(minWeight <= 0) {
            items.add("");
            weightPicker.setValues(items);
            weightPicker.setCyclic(false);
            return;
        }

        minWeight += 30;
        int maxWeight = 200;
        if(minWeight > maxWeight) {
            minWeight = maxWeight;
        }
        for (int i = minWeight; i <= maxWeight; i++) {
            items.add(i + "kg");
        }
        weightPicker.setValues(items);
        weightPicker.setCyclic(false);
        if(weightDiff == 0) {
            // A saved 50 to 60 gives 9, and the start of 51 plus 9 reselects 60kg.
            weightDiff = mateStandard.getMaxWeight() - mateStandard.getMinWeight() - 1;
        }
        if(weightDiff <= 0) {
            weightDiff = 4;
        }
        int initIndex = items.indexOf((minWeight + weightDiff) + "kg");
        // 调整滑轮
        if(initIndex < 0) {
            // A target past 200kg, such as start 195 with gap 9, falls back to the last entry and
            // resets the gap to 1.
            initIndex = items.size() - 1;
            weightDiff = 1;
        }
        weightPicker.setInitIndex(initIndex);
        int startWeight = minWeight;
        weightPicker.setOnChangeListener((position, value) ->
                onWeightPicked(startWeight, position, value));
    }

    /**
     * Sends the whole edited copy in one request. requestTasks is kept in step with running
     * requests: each task is added here and removed in onFinish. On success the screen closes
     * through onBackPressed before the default success handling runs.
     */
    public void submit(View view) {
        ViewUtils.disableClickTemporarily(view);
        ApiTask task = requester.saveMateStandard(mateStandard).startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult result) {
                EditMateStandardActivity.this.onBackPressed();
                super.onSuccess(result);
            }

            @Override
            public void onFinish(ApiTask task) {
                super.onFinish(task);
                requestTasks.remove(task);
            }
        });
        requestTasks.add(task);
    }
}
