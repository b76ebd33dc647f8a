/*
 * Shows a read-only list of profile fields for the user passed in the intent as a Parcelable under
 * the key user (joined from activity.UserInfoActivity). Each field becomes one row inflated from
 * view_info_item and appended to layoutInfo, so rows appear in the order initInfo adds them. Coded
 * fields are turned into text through UserDataUtils lookups, and most are skipped when their value is
 * negative.
 */
package me.jaldavan.ui.activity;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.jaldavan.R;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.widget.font.TextView;

/** 个人信息 */
public class UserInfoActivity extends BaseActivity {

    private ViewGroup layoutInfo;
    private User user;

    private LayoutInflater inflater;

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        setTransparentStatusBarVersion(23);
        user = getIntent().getParcelableExtra("user");
        // Without a user the screen finishes at once and builds no layout, since every row reads
        // from the user.
        return user == null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_info;
    }

    @Override
    protected boolean hasTitleBar() {
        fitStatusBar(findViewById(R.id.layout_top), 0);
        return false;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        inflater = getLayoutInflater();
        initLayout();
    }

    private void initLayout() {
        layoutInfo = (ViewGroup) findViewById(R.id.layout_info);

        initInfo();
    }

    /**
     * 添加一行信息（名称和值）
     */
    private void createItemView(@StringRes int id, String value) {
        // Inflated against layoutInfo so its layout params apply, but not attached until addView,
        // which appends it as the last row.
        View v = inflater.inflate(R.layout.view_info_item, layoutInfo, false);
        TextView tvName = (TextView) v.findViewById(R.id.tv_name);
        TextView tvValue = (TextView) v.findViewById(R.id.tv_value);
        tvName.setText(getString(id));
        tvValue.setText(value);
        layoutInfo.addView(v);
    }

    private void initInfo() {

        createItemView(R.string.nick, user.getNick());

        // Rows guarded by >= 0 are left out when the value is negative, while weight needs a value
        // above 0. Nick, age, height, residence, occupation and marriage are always shown.
        if (user.getIncome() >= 0) {
            createItemView(R.string.income, UserDataUtils.getIncomeName(user.getIncome()));
        }
        createItemView(R.string.age, user.getAge() + "岁");
        createItemView(R.string.height, user.getHeight() + "cm");
        if (user.getWeight() > 0) {
            createItemView(R.string.weight, user.getWeight() + "kg");
        }
        if (user.getConstellation() >= 0) {
            createItemView(R.string.constellation, UserDataUtils.getConstellationName(user.getConstellation()));
        }
        if (user.getNation() >= 0) {
            createItemView(R.string.nation, UserDataUtils.getNationName(user.getNation()));
        }

        // Only the first two entries of the returned array are shown, joined with a space.
        String[] strings = UserDataUtils.getDistrictNames(user.getAddress());
        createItemView(R.string.live_in, strings[0] + " " + strings[1]);

        // 籍贯
        if (user.getBirthPlace() >= 0) {
            createItemView(R.string.birth_place, UserDataUtils.getProvinceName(user.getBirthPlace()));
        }

        createItemView(R.string.occupation, UserDataUtils.getIndustryText(user));

        if (user.getExpectMarryTime() >= 0) {
            createItemView(R.string.expect_marry, UserDataUtils.getExpectMarryTimeName(user.getExpectMarryTime()));
        }

        // 婚况
        createItemView(R.string.marriage, UserDataUtils.getMarriageName(user.getMarriage()));
        // The child row appears only when the marriage value is above 0.
        if (user.getMarriage() > 0) {
            createItemView(R.string.has_child_short, UserDataUtils.getHasOrNoName(user.getHasChild()));
        }
        if (user.getSingleChild() >= 0) {
            createItemView(R.string.is_single_child, UserDataUtils.getYesOrNoName(user.getSingleChild()));
        }
        if (user.getDrink() >= 0) {
            createItemView(R.string.drink, UserDataUtils.getDrinkName(user.getDrink()));
        }
        if (user.getSmoke() >= 0) {
            createItemView(R.string.smoke, UserDataUtils.getDrinkName(user.getSmoke()));
        }
        if (user.getFaith() >= 0) {
            createItemView(R.string.faith, UserDataUtils.getFaithName(user.getFaith()));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        enterFromLeft();
    }
}
