/*
 * Lets the logged-in user edit their partner-preference standard. Each row's TextView shows one
 * criterion; a click opens a wheel-picker dialog that onCreateDialog builds by numeric id, and
 * pressing OK writes the choice into the shared MateStandard and redraws that row. Single-choice
 * criteria put "unlimited" at wheel index 0 and store the index minus one, so -1 means no
 * preference. Age, height and weight use two wheels, and the upper wheel is rebuilt from the lower
 * wheel's index while the interval fields remember the chosen gap. Nothing is sent until submit
 * posts the whole standard and closes the screen.
 */
package me.jaldavan.activity;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.UserApi;
import me.jaldavan.entity.District;
import me.jaldavan.entity.MateStandard;
import me.jaldavan.util.DataUtils;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.LoopView;
import me.jaldavan.view.ScrollPicker;
import me.jaldavan.view.font.TextView;

public class EditMateStandardActivity extends BaseActivity {

    /**
     * Read when the activity object is constructed, before onCreate. Every picker's OK handler
     * writes into this object, every row setter reads from it, and submit sends it.
     */
    private MateStandard standard = UserApi.getLoginUser().getMateStandard();
    /**
     * Values of standard when the screen opened, put back on destroy unless submit completed.
     */
    private final int[] originalValues = {standard.getIncome(), standard.getBirthPlace(), standard.getDrink(),
            standard.getSmoke(), standard.getSingleChild(), standard.getDegree(), standard.getMinAge(),
            standard.getMaxAge(), standard.getMinHeight(), standard.getMaxHeight(), standard.getMinWeight(),
            standard.getMaxWeight()};
    private boolean submitted;
    private UserApi userApi;
    /**
     * Each TextView shows the current value of one criterion and is rewritten by its matching
     * set...Info method.
     */
    private TextView tvIncome, tvBirthPlace, tvSingleChild, tvDrink, tvSmoke, tvAge, tvHeight, tvWeight, tvDegree;
    /**
     * 范围间隔值
     */
    private int intervalAge, intervalWeight, intervalHeight;
    /**
     * Used both as the first entry of every wheel and as the row text for any criterion stored as
     * -1.
     */
    private String unlimited;

    /**
     * 年龄、体重、身高的上限滚轮
     */
    private LoopView maxAgeLoopView, maxWeightLoopView, maxHeightLoopView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.act_edit_mate_standard);
        // Used only by submit to send the standard.
        userApi = new UserApi(mContext);
        initLayout();
    }

    /**
     * The views must be bound before initInfo runs, because every set...Info method writes into
     * one of these TextViews.
     */
    private void initLayout() {
        // Loaded first because the set...Info methods called from initInfo fall back to this
        // label.
        unlimited = getString(R.string.unlimited);
        tvSmoke = (TextView) findViewById(R.id.tvSmoke);
        tvDrink = (TextView) findViewById(R.id.tvDrink);
        tvSingleChild = (TextView) findViewById(R.id.tvSingleChild);
        tvBirthPlace = (TextView) findViewById(R.id.tvBirthPlace);
        tvIncome = (TextView) findViewById(R.id.tvIncome);
        tvDegree = (TextView) findViewById(R.id.tvDegree);
        tvAge = (TextView) findViewById(R.id.tvAge);
        tvHeight = (TextView) findViewById(R.id.tvHeight);
        tvWeight = (TextView) findViewById(R.id.tvWeight);
        initInfo();
    }

    /**
     * Each click handler guards against repeated taps, then opens its criterion's dialog. The ids
     * are the case labels in onCreateDialog: 1 income, 2 birth place, 3 drink, 4 smoke, 5 single
     * child, 6 degree, 7 age, 8 height, 9 weight.
     */
    public void onClickIncome(View v) {
        ViewUtils.preventMultipleClicks(v);
        showDialog(1);
    }

    public void onClickAge(View v) {
        ViewUtils.preventMultipleClicks(v);
        showDialog(7);
    }

    public void onClickHeight(View v) {
        ViewUtils.preventMultipleClicks(v);
        showDialog(8);
    }

    public void onClickWeight(View v) {
        ViewUtils.preventMultipleClicks(v);
        showDialog(9);
    }

    public void onClickBirthPlace(View v) {
        ViewUtils.preventMultipleClicks(v);
        showDialog(2);
    }

    public void onClickSingleChild(View v) {
        ViewUtils.preventMultipleClicks(v);
        showDialog(5);
    }

    public void onClickSmoke(View v) {
        ViewUtils.preventMultipleClicks(v);
        showDialog(4);
    }

    public void onClickDrink(View v) {
        ViewUtils.preventMultipleClicks(v);
        showDialog(3);
    }

    public void onClickDegree(View v) {
        ViewUtils.preventMultipleClicks(v);
        showDialog(6);
    }

    /**
     * Under the managed-dialog API, Android calls this only the first time an id is shown and
     * reuses the returned Dialog after that. Each wheel's starting position is therefore taken
     * from standard when that dialog is first built.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 1://收入情况
                final LoopView loopView = new LoopView(mContext);
                // Unlimited is inserted at index 0, which shifts every option by one. A stored
                // income k sits at wheel index k+1, and -1 maps to index 0.
                final List<String> list = Utils.copyList(DataUtils.incomeList);
                list.add(0, unlimited);
                loopView.setValues(list);
                loopView.setCyclic(false);
                // For example, income 2 opens at index 3, and income -1 opens at index 0
                // (unlimited). Any value below -1 gives a negative index, which falls back to 0.
                setLoopViewDefaultIndex(loopView, standard.getIncome() + 1, 0);
                ScrollPicker scrollPicker = new ScrollPicker(mContext) {
                    @Override
                    protected void onOkButtonClicked(ScrollPicker ctDialog) {
                        super.onOkButtonClicked(ctDialog);
                        // Undoes the +1 offset: index 0 stores -1 (unlimited), and index 3 stores
                        // income 2.
                        standard.setIncome(loopView.getCurrentIndex() - 1);
                        setIncomeInfo();
                    }
                };
                dialog = scrollPicker;
                scrollPicker.addLoopView(loopView);
                break;
            //出生地
            case 2:
                // Provinces follow the order of DataUtils.districts with unlimited in front, so
                // wheel index i maps to districts.get(i - 1).
                ArrayList<String> provinceList = new ArrayList<>();
                provinceList.add(unlimited);
                for (District district : DataUtils.districts) {
                    provinceList.add(district.getName());
                }
                final LoopView loopView2 = new LoopView(mContext);
                loopView2.setValues(provinceList);
                loopView2.setCyclic(false);
                // birthPlace / 1000 recovers the province id, for example 12000 gives 12. indexOf
                // looks for a District built from that id; when nothing matches it returns -1, and
                // the +1 turns that into index 0, unlimited.
                setLoopViewDefaultIndex(loopView2, DataUtils.districts.indexOf(new District(standard.getBirthPlace() / 1000)) + 1, 0);
                dialog = new ScrollPicker(mContext) {
                    @Override
                    protected void onOkButtonClicked(ScrollPicker ctDialog) {
                        super.onOkButtonClicked(ctDialog);
                        // Index 0 stores -1. Any other index stores the chosen province id times
                        // 1000, so this dialog only ever writes whole multiples of 1000.
                        if (loopView2.getCurrentIndex() == 0) {
                            standard.setBirthPlace(-1);
                        } else {
                            District district = DataUtils.districts.get(loopView2.getCurrentIndex() - 1);
                            int provinceId = district.getId();
                            standard.setBirthPlace(provinceId * 1000);
                        }
                        // setBirthPlaceInfo shows unlimited for any value below 1000, including
                        // the -1 written above.
                        setBirthPlaceInfo();
                    }
                };
                scrollPicker = (ScrollPicker) dialog;
                scrollPicker.addLoopView(loopView2);
                break;
            //饮酒
            case 3:
                final LoopView loopView3 = new LoopView(mContext);
                // Same offset scheme as income: index 0 is unlimited, and OK stores the index
                // minus one through setDrink.
                final List<String> drinkList = Utils.copyList(DataUtils.drinkList);
                drinkList.add(0, unlimited);
                loopView3.setValues(drinkList);
                loopView3.setCyclic(false);
                setLoopViewDefaultIndex(loopView3, standard.getDrink() + 1, 0);
                dialog = new ScrollPicker(mContext) {
                    @Override
                    protected void onOkButtonClicked(ScrollPicker ctDialog) {
                        super.onOkButtonClicked(ctDialog);
                        standard.setDrink(loopView3.getCurrentIndex() - 1);
                        setDrinkInfo();
                    }
                };
                scrollPicker = (ScrollPicker) dialog;
                scrollPicker.addLoopView(loopView3);
                break;
            //抽烟
            case 4:
                final LoopView loopView4 = new LoopView(mContext);
                // Same offset scheme again: wheel index 0 stores -1, and any other index stores
                // index minus one through setSmoke.
                final List<String> smokeList = Utils.copyList(DataUtils.drinkList);
                smokeList.add(0, unlimited);
                loopView4.setValues(smokeList);
                loopView4.setCyclic(false);
                setLoopViewDefaultIndex(loopView4, standard.getSmoke() + 1, 0);
                dialog = new ScrollPicker(mContext) {
                    @Override
                    protected void onOkButtonClicked(ScrollPicker ctDialog) {
                        super.onOkButtonClicked(ctDialog);
                        standard.setSmoke(loopView4.getCurrentIndex() - 1);
                        setSmokeInfo();
                    }
                };
                scrollPicker = (ScrollPicker) dialog;
                scrollPicker.addLoopView(loopView4);
                break;
            //独生子女
            case 5:
                final LoopView loopView5 = new LoopView(mContext);
                // Options come from DataUtils.yesNoList behind the unlimited entry, and the stored
                // value is the index minus one.
                final List<String> singleChildList = Utils.copyList(DataUtils.yesNoList);
                singleChildList.add(0, unlimited);
                loopView5.setValues(singleChildList);
                loopView5.setCyclic(false);
                setLoopViewDefaultIndex(loopView5, standard.getSingleChild() + 1, 0);
                dialog = new ScrollPicker(mContext) {
                    @Override
                    protected void onOkButtonClicked(ScrollPicker ctDialog) {
                        super.onOkButtonClicked(ctDialog);
                        standard.setSingleChild(loopView5.getCurrentIndex() - 1);
                        setSingleChildInfo();
                    }
                };
                scrollPicker = (ScrollPicker) dialog;
                scrollPicker.addLoopView(loopView5);
                break;
            //学历
            case 6:
                final LoopView loopView6 = new LoopView(mContext);
                ArrayList<String> degreeList = new ArrayList<>();
                degreeList.add(unlimited);
                for (String s : DataUtils.degreeList) {
                    // Each level gets the suffix "及以上" ("and above"), so the stored degree k means
                    // at least that level. setDegreeInfo adds the same suffix when showing it.
                    degreeList.add(s + "及以上");
                }
                loopView6.setValues(degreeList);
                loopView6.setCyclic(false);
                setLoopViewDefaultIndex(loopView6, standard.getDegree() + 1, 0);
                dialog = new ScrollPicker(mContext) {
                    @Override
                    protected void onOkButtonClicked(ScrollPicker ctDialog) {
                        super.onOkButtonClicked(ctDialog);
                        standard.setDegree(loopView6.getCurrentIndex() - 1);
                        setDegreeInfo();
                    }
                };
                scrollPicker = (ScrollPicker) dialog;
                scrollPicker.addLoopView(loopView6);
                break;
            //年龄
            case 7:
                ArrayList<String> agelist = new ArrayList<>();
                agelist.add(unlimited);
                // Ages 18 to 59 fill indexes 1 to 42, so index i stands for age i + 17.
                for (int i = 18; i < 60; i++) {
                    agelist.add(i + "岁");
                }
                final LoopView minAgeLoopView = new LoopView(mContext);
                minAgeLoopView.setValues(agelist);
                minAgeLoopView.setCyclic(false);
                int minInitIndex = agelist.indexOf(standard.getMinAge() + "岁");
                // A stored minimum of -1 builds "-1岁", which is not in the list, so an unlimited
                // standard opens on 20 (index 3) rather than on unlimited.
                if (minInitIndex < 0) minInitIndex = agelist.indexOf("20岁");
                minAgeLoopView.setInitIndex(minInitIndex);
                dialog = new ScrollPicker(mContext) {
                    @Override
                    protected void onOkButtonClicked(ScrollPicker ctDialog) {
                        super.onOkButtonClicked(ctDialog);
                        // Index 0 clears both bounds. Otherwise both numbers are parsed from the
                        // text before "岁", so "25岁" gives 25.
                        if (minAgeLoopView.getCurrentIndex() == 0) {
                            standard.setMinAge(-1);
                            standard.setMaxAge(-1);
                        } else {
                            int minAge = Integer.parseInt(minAgeLoopView.getCurrentValue().split("岁")[0]);
                            standard.setMinAge(minAge);
                            // Reads the field at OK time, so it sees whichever max wheel the min
                            // listener built most recently.
                            int maxAge = Integer.parseInt(maxAgeLoopView.getCurrentValue().split("岁")[0]);
                            standard.setMaxAge(maxAge);
                        }
                        setAgeInfo();
                    }
                };
                scrollPicker = (ScrollPicker) dialog;
                // Must run before addLoopView(maxAgeLoopView) because it assigns that field.
                // Adding min first puts the max wheel at position 1, the position the listener
                // hides or replaces.
                initMaxAgeLoopView(minInitIndex);
                scrollPicker.addLoopView(minAgeLoopView);
                scrollPicker.addLoopView(maxAgeLoopView);
                final ScrollPicker picker = scrollPicker;
                minAgeLoopView.setOnChangeListener(new LoopView.OnChangeListener() {
                    @Override
                    public void onChange(int index, String value) {
                        // Index 0 hides the upper wheel. Any other index swaps in a new upper
                        // wheel whose list starts just above the new minimum.
                        if (index == 0) {
                            picker.invisibleLoopView(1);
                        } else if (index > 0) {
                            picker.removeLoopView(1);
                            initMaxAgeLoopView(index);
                            picker.addLoopView(maxAgeLoopView);
                        }
                    }
                });
                break;
            case 8:
                ArrayList<String> heightList = new ArrayList<>();
                heightList.add(unlimited);
                // Heights 140 to 194 fill indexes 1 to 55. A stored minimum that is missing,
                // including -1, falls back to 140cm at index 1.
                for (int i = 140; i < 195; i++) {
                    heightList.add(i + "cm");
                }
                final LoopView minHeightLoopView = new LoopView(mContext);
                minHeightLoopView.setValues(heightList);
                minHeightLoopView.setCyclic(false);
                int minHeightIndex = heightList.indexOf(standard.getMinHeight() + "cm");
                if (minHeightIndex < 0) minHeightIndex = heightList.indexOf("140cm");
                minHeightLoopView.setInitIndex(minHeightIndex);
                dialog = new ScrollPicker(mContext) {
                    @Override
                    protected void onOkButtonClicked(ScrollPicker ctDialog) {
                        super.onOkButtonClicked(ctDialog);
                        // Same rule as age: index 0 clears both bounds to -1, and otherwise both
                        // values are parsed from the text before "cm".
                        if (minHeightLoopView.getCurrentIndex() == 0) {
                            standard.setMinHeight(-1);
                            standard.setMaxHeight(-1);
                        } else {
                            int minHeight = Integer.parseInt(minHeightLoopView.getCurrentValue().split("cm")[0]);
                            standard.setMinHeight(minHeight);
                            int maxHeight = Integer.parseInt(maxHeightLoopView.getCurrentValue().split("cm")[0]);
                            standard.setMaxHeight(maxHeight);
                        }
                        setHeightInfo();
                    }
                };
                scrollPicker = (ScrollPicker) dialog;
                initMaxHeightLoopView(minHeightIndex);
                scrollPicker.addLoopView(minHeightLoopView);
                scrollPicker.addLoopView(maxHeightLoopView);
                final ScrollPicker picker1 = scrollPicker;
                // Same swap as the age wheels: position 1 is hidden for unlimited, or rebuilt from
                // the new minimum index.
                minHeightLoopView.setOnChangeListener(new LoopView.OnChangeListener() {
                    @Override
                    public void onChange(int index, String value) {
                        if (index == 0) {
                            picker1.invisibleLoopView(1);
                        } else if (index > 0) {
                            picker1.removeLoopView(1);
                            initMaxHeightLoopView(index);
                            picker1.addLoopView(maxHeightLoopView);
                        }
                    }
                });
                break;
            case 9:
                ArrayList<String> weightList = new ArrayList<>();
                weightList.add(unlimited);
                // Weights 30 to 199 fill indexes 1 to 170. A missing stored minimum falls back to
                // 40kg at index 11.
                for (int i = 30; i < 200; i++) {
                    weightList.add(i + "kg");
                }
                final LoopView minWeightLoopView = new LoopView(mContext);
                minWeightLoopView.setValues(weightList);
                minWeightLoopView.setCyclic(false);
                int minWeightIndex = weightList.indexOf(standard.getMinWeight() + "kg");
                if (minWeightIndex < 0) minWeightIndex = weightList.indexOf("40kg");
                minWeightLoopView.setInitIndex(minWeightIndex);
                dialog = new ScrollPicker(mContext) {
                    @Override
                    protected void onOkButtonClicked(ScrollPicker ctDialog) {
                        super.onOkButtonClicked(ctDialog);
                        // Index 0 clears both bounds. Otherwise the numbers before "kg" on both
                        // wheels become the range.
                        if (minWeightLoopView.getCurrentIndex() == 0) {
                            standard.setMinWeight(-1);
                            standard.setMaxWeight(-1);
                        } else {
                            int minWeight = Integer.parseInt(minWeightLoopView.getCurrentValue().split("kg")[0]);
                            standard.setMinWeight(minWeight);
                            int maxWeight = Integer.parseInt(maxWeightLoopView.getCurrentValue().split("kg")[0]);
                            standard.setMaxWeight(maxWeight);
                        }
                        setWeightInfo();
                    }
                };
                scrollPicker = (ScrollPicker) dialog;
                initMaxWeightLoopView(minWeightIndex);
                scrollPicker.addLoopView(minWeightLoopView);
                scrollPicker.addLoopView(maxWeightLoopView);
                final ScrollPicker picker2 = scrollPicker;
                // Same swap as the age wheels, rebuilding the max wheel at position 1 from the new
                // minimum index.
                minWeightLoopView.setOnChangeListener(new LoopView.OnChangeListener() {
                    @Override
                    public void onChange(int index, String value) {
                        if (index == 0) {
                            picker2.invisibleLoopView(1);
                        } else if (index > 0) {
                            picker2.removeLoopView(1);
                            initMaxWeightLoopView(index);
                            picker2.addLoopView(maxWeightLoopView);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * 根据年龄的下限初始化年龄的上限
     *
     * @param minIndex 年龄的下限滚轮下标
     */
    private void initMaxAgeLoopView(int minIndex) {
        // minIndex + 18 is one year above the chosen minimum, because index 1 is 18. For example,
        // minIndex 3 (20岁) gives a list of 21 to 60.
        ArrayList<String> agelist = new ArrayList<>();
        // Capping at 60 keeps the list non-empty. The highest minimum, 59 at index 42, leaves only
        // 60.
        final int start = Math.min(minIndex + 18, 60);
        for (int i = start; i < 61; i++) {
            agelist.add(i + "岁");
        }
        maxAgeLoopView = new LoopView(mContext);
        maxAgeLoopView.setValues(agelist);
        maxAgeLoopView.setCyclic(false);
        // Zero marks the gap as not yet set, so it is taken from standard. The -1 makes the target
        // below land on the stored maximum: min 20 and max 30 give a gap of 9, and with start 21
        // the target is 21 + 9 = 30.
        if (intervalAge == 0) {//初始值
            intervalAge = standard.getMaxAge() - standard.getMinAge() - 1;
        }
        // An unlimited standard gives -1 - (-1) - 1 = -1 here, so the gap defaults to 4. A minimum
        // of 20 then preselects 25.
        if (intervalAge <= 0) {
            intervalAge = 4;
        }
        // The target is start + intervalAge whenever start is not capped. Anything above 60 is
        // missing from the list, so the last entry is chosen and the gap shrinks to 1.
        int maxInitIndex = agelist.indexOf(minIndex + 18 + intervalAge + "岁");
        if (maxInitIndex < 0) {
            //最下限滑到max，则选定max点
            maxInitIndex = agelist.size() - 1;
            intervalAge = 1;
        }
        maxAgeLoopView.setInitIndex(maxInitIndex);
        // Records the distance of the chosen maximum from this wheel's first entry, so the next
        // rebuild keeps it. With start 21, picking 30 stores 9; moving the minimum to 25 (start
        // 26) then preselects 35.
        maxAgeLoopView.setOnChangeListener(new LoopView.OnChangeListener() {
            @Override
            public void onChange(int index, String value) {
                int maxAge = Integer.parseInt(value.split("岁")[0]);
                intervalAge = maxAge - start;
            }
        });
    }

    private void initMaxWeightLoopView(int minIndex) {
        ArrayList<String> weightList = new ArrayList<>();
        // minIndex + 30 is one kilogram above the chosen minimum, since index 1 is 30. The list
        // runs to 200 inclusive, capped so it holds at least one entry.
        final int start = Math.min(minIndex + 30, 200);
        for (int i = start; i < 201; i++) {
            weightList.add(i + "kg");
        }
        maxWeightLoopView = new LoopView(mContext);
        maxWeightLoopView.setValues(weightList);
        maxWeightLoopView.setCyclic(false);
        // Same derivation as age: stored max - min - 1 makes the target equal the stored maximum.
        // With min 50 and max 60 the gap is 9, and start 51 + 9 selects 60.
        if (intervalWeight == 0) {//初始值
            intervalWeight = standard.getMaxWeight() - standard.getMinWeight() - 1;
        }
        if (intervalWeight <= 0) {
            intervalWeight = 4;
        }
        int maxInitIndex = weightList.indexOf(minIndex + 30 + intervalWeight + "kg");
        // A target above 200 is not in the list, so the last entry is selected and the gap is
        // reset to 1.
        if (maxInitIndex < 0) {
            //最下限滑到max，则选定max点
            maxInitIndex = weightList.size() - 1;
            intervalWeight = 1;
        }
        maxWeightLoopView.setInitIndex(maxInitIndex);
        // Keeps the gap from this wheel's first entry so the next rebuild after a minimum change
        // keeps the same spread.
        maxWeightLoopView.setOnChangeListener(new LoopView.OnChangeListener() {
            @Override
            public void onChange(int index, String value) {
                int maxWeight = Integer.parseInt(value.split("kg")[0]);
                intervalWeight = maxWeight - start;
            }
        });
    }

    private void initMaxHeightLoopView(int minIndex) {
        ArrayList<String> heightList = new ArrayList<>();
        // minIndex + 140 is one centimetre above the chosen minimum. For example, minIndex 21
        // (160cm) gives 161 to 195.
        final int start = Math.min(minIndex + 140, 195);
        for (int i = start; i < 196; i++) {
            heightList.add(i + "cm");
        }
        maxHeightLoopView = new LoopView(mContext);
        maxHeightLoopView.setValues(heightList);
        maxHeightLoopView.setCyclic(false);
        // With a stored range of 160 to 175 the gap is 14, so start 161 + 14 preselects 175. An
        // unlimited standard falls to the default 4.
        if (intervalHeight == 0) {//初始值
            intervalHeight = standard.getMaxHeight() - standard.getMinHeight() - 1;
        }
        if (intervalHeight <= 0) {
            intervalHeight = 4;
        }

        int maxInitIndex = heightList.indexOf(minIndex + 140 + intervalHeight + "cm");
        // Targets above 195 fall back to the last entry, with a gap of 1.
        if (maxInitIndex < 0) {
            //最下限滑到max，则选定max点
            maxInitIndex = heightList.size() - 1;
            intervalHeight = 1;
        }
        maxHeightLoopView.setInitIndex(maxInitIndex);
        // Stores the chosen height minus start as the gap reused when the minimum wheel moves.
        maxHeightLoopView.setOnChangeListener(new LoopView.OnChangeListener() {
            @Override
            public void onChange(int index, String value) {
                int maxHeight = Integer.parseInt(value.split("cm")[0]);
                intervalHeight = maxHeight - start;
            }
        });
    }

    /**
     * Only negative indexes are replaced by defaultIndex; every call here passes 0, the unlimited
     * entry.
     */
    private void setLoopViewDefaultIndex(LoopView loopView, int index, int defaultIndex) {
        if (index < 0) {
            index = defaultIndex;
        }
        loopView.setInitIndex(index);
    }

    /**
     * Fills every row from standard once at startup. The same setters are called again from the OK
     * handlers to redraw a single row.
     */
    private void initInfo() {
        setSmokeInfo();
        setDrinkInfo();
        setSingleChildInfo();
        setBirthPlaceInfo();
        setIncomeInfo();
        setDegreeInfo();
        setAgeInfo();
        setHeightInfo();
        setWeightInfo();
    }

    /**
     * 身高
     */
    private void setHeightInfo() {
        String height = unlimited;
        // A positive minimum shows the stored pair, for example 160 and 175 give "160cm-175cm".
        // The -1 written for unlimited shows the unlimited label.
        if (standard.getMinHeight() > 0 && standard.getMinHeight() > 0) {
            height = standard.getMinHeight() + "cm-" + standard.getMaxHeight() + "cm";
        }
        tvHeight.setText(height);
    }

    /**
     * 体重
     */
    private void setWeightInfo() {
        String weight = unlimited;
        // Shows "minkg-maxkg" when the minimum is positive, otherwise unlimited.
        if (standard.getMinWeight() > 0 && standard.getMinWeight() > 0) {
            weight = standard.getMinWeight() + "kg-" + standard.getMaxWeight() + "kg";
        }
        tvWeight.setText(weight);
    }

    /**
     * 年龄
     */
    private void setAgeInfo() {
        String age = unlimited;
        // Shows "min岁-max岁" when the minimum is positive, otherwise unlimited.
        if (standard.getMinAge() > 0 && standard.getMinAge() > 0) {
            age = standard.getMinAge() + "岁-" + standard.getMaxAge() + "岁";
        }
        tvAge.setText(age);
    }

    /**
     * 学历情况
     */
    private void setDegreeInfo() {
        // Adds the same "及以上" suffix that the degree wheel shows, so the row text matches the
        // selected entry.
        String degree = standard.getDegree() >= 0 ? DataUtils.getDegree(standard.getDegree()) + "及以上" : unlimited;
        tvDegree.setText(degree);
    }

    /**
     * 收入
     */
    private void setIncomeInfo() {
        tvIncome.setText(standard.getIncome() >= 0 ? DataUtils.getIncome(standard.getIncome()) : unlimited);
    }

    /**
     * 来自哪里
     */
    private void setBirthPlaceInfo() {
        // Values of 1000 and above are province codes written by the birth-place picker. -1 and
        // anything smaller show unlimited.
        tvBirthPlace.setText(standard.getBirthPlace() >= 1000 ? DataUtils.getProvince(standard.getBirthPlace()) : unlimited);
    }

    private void setSingleChildInfo() {
        // Negative means no preference. Any other value is turned into text by
        // DataUtils.isSingleChild.
        tvSingleChild.setText(standard.getSingleChild() >= 0 ? DataUtils.isSingleChild(standard.getSingleChild()) : unlimited);
    }

    private void setDrinkInfo() {
        // Negative means no preference. Otherwise DataUtils.getDrink turns the stored index into
        // text.
        tvDrink.setText(standard.getDrink() >= 0 ? DataUtils.getDrink(standard.getDrink()) : unlimited);
    }

    private void setSmokeInfo() {
        // Uses the same DataUtils.getDrink lookup as the drink row to turn the stored smoke index
        // into text.
        tvSmoke.setText(standard.getSmoke() >= 0 ? DataUtils.getDrink(standard.getSmoke()) : unlimited);
    }

    public void submit(View v) {
        ViewUtils.preventMultipleClicks(v);
        // Sends the whole standard object in one request, with the changes from every dialog in
        // this session.
        userApi.setMateStandard(standard).exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult apiResult) {
                // Leaves the screen before handing the result to the base callback.
                submitted = true;
                EditMateStandardActivity.this.onBackPressed();
                super.onComplete(apiResult);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after finishing, so both the back key and a completed submit use the same exit
        // transition.
        overridePendingTransitionBack();
    }

    @Override
    protected void onDestroy() {
        if (!submitted) {
            restoreOriginalValues();
        }
        super.onDestroy();
    }

    private void restoreOriginalValues() {
        standard.setIncome(originalValues[0]);
        standard.setBirthPlace(originalValues[1]);
        standard.setDrink(originalValues[2]);
        standard.setSmoke(originalValues[3]);
        standard.setSingleChild(originalValues[4]);
        standard.setDegree(originalValues[5]);
        standard.setMinAge(originalValues[6]);
        standard.setMaxAge(originalValues[7]);
        standard.setMinHeight(originalValues[8]);
        standard.setMaxHeight(originalValues[9]);
        standard.setMinWeight(originalValues[10]);
        standard.setMaxWeight(originalValues[11]);
    }

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        // Pushes the title bar down by the status bar height so it is not drawn under the
        // transparent status bar.
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.llyTitle), statusBarH);
    }

    @Override
    protected int swipeBackMode() {
        return 1;
    }
}
