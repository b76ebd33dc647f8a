/*
 * Shows sample user cards for the chosen sex in a ViewPager. Cards cached from the last visit
 * appear at once, a fresh list is requested from AccountApi through CardLoadCallback, and the
 * current list is saved back to preferences on every pause. The chosen sex is reported to
 * statistics only on the first visit.
 */
package me.jaldavan.activity.register;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.BaseActivity;
import me.jaldavan.R;
import me.jaldavan.adapter.CardPagerAdapter;
import me.jaldavan.api.AccountApi;
import me.jaldavan.entity.UCard;
import me.jaldavan.stat.StatisticsUtils;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.PrefsUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;

public class PreviewActivity extends BaseActivity {

    View emptyView;

    private ViewPager viewPager;

    CardPagerAdapter adapter;

    List<UCard> cards = new ArrayList<>();

    private int sex;

    private AccountApi userApi;

    private void loadCards() {
        userApi.loadCards(sex).enqueue(new CardLoadCallback(this));
    }

    private void restoreCards() {
        // The key includes sex, so with sex 1 the cache is read from cards1 and each sex keeps its
        // own list. A null or empty parse leaves the list untouched.
        String data = PrefsUtils.get(getClass().getName(), "cards" + sex, null);
        if (StringUtils.isNotEmpty(data)) {
            List<UCard> cards = JSON.parseArray(data, UCard.class);
            if (cards != null && cards.size() > 0) {
                this.cards.clear();
                this.cards.addAll(cards);
            }
        }
    }

    @Override
    protected void applyTitleBarInset(int statusBarHeight) {
        super.applyTitleBarInset(statusBarHeight);
        ViewUtils.applyStatusBarPadding(findViewById(R.id.title_bar), statusBarHeight);
    }

    @Override
    protected boolean allowsSwipeBack() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.push_static, R.anim.push_right_out);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSwipeBackLayout().setEdgeSize(DensityUtils.dpToPx(20.0F));
        setDisplayMode(23);
        setContentView(R.layout.activity_preview);
        // Without a sex extra, the value is 1.
        sex = getIntent().getIntExtra("sex", 1);
        userApi = new AccountApi(context);
        emptyView = findViewById(R.id.iv_list_null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A negative margin of 50 dp pulls neighbouring pages into view beside the current card.
        // Three pages on each side stay built.
        viewPager.setPageMargin(-DensityUtils.dpToPx(50.0F));
        viewPager.setOffscreenPageLimit(3);
        // The cache is loaded before the adapter is built, so the first pages can show without
        // waiting for the network.
        restoreCards();
        adapter = new CardPagerAdapter(context, viewPager, cards);
        viewPager.setAdapter(adapter);
        loadCards();
        // report the chosen sex only once
        if (!PrefsUtils.get(getClass().getName(), "isStat", false)) {
            PrefsUtils.put(getClass().getName(), "isStat", true);
            StatisticsUtils.trackGender(context, sex == 1);
        }
    }

    @Override
    public void onPause() {
        // cache the cards so they show at once next time
        PrefsUtils.put(getClass().getName(), "cards" + sex, JSON.toJSONString(cards));
        super.onPause();
    }

    @Override
    protected int getSwipeMode() {
        return 1;
    }

    public void reLoad(View v) {
        ViewUtils.hideKeyboard(v);
        // Sends the card request again with the same sex.
        loadCards();
    }
}
