/*
 * Shows a pager of preview cards for one value of `sex`. Cards cached from an earlier visit are
 * loaded into the shared `cards` list before the adapter is built, so they appear at once. A
 * server request then replaces them when it returns usable entries. A placeholder view is shown
 * only when both the response and the cache are empty. The list is written back to preferences on
 * every pause, and a tracking event fires only the first time the page opens.
 */
package me.jaldavan.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.adapter.UCardPreviewAdapter;
import me.jaldavan.analytics.TrackerEvent;
import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.UserApi;
import me.jaldavan.entity.UCard;
import me.jaldavan.entity.User;
import me.jaldavan.util.SharedPreferencesUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ViewUtils;

public class PreviewActivity extends BaseActivity {
    /**
     * Taken from the "sex" extra, defaulting to 1. It selects the server list, forms the cache key
     * ("cards1", "cards2", ...) and sets the flag passed to TrackerEvent.preview.
     */
    private int sex;
    private UserApi userApi;
    private ViewPager viewPager;
    private UCardPreviewAdapter adapter;
    /**
     * The adapter holds this same list, so updates must change it in place and then call
     * notifyDataSetChanged.
     */
    private List<UCard> cards = new ArrayList<>();
    private View ivListNull;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.activity_preview);
        sex = getIntent().getIntExtra("sex", 1);
        userApi = new UserApi(mContext);
        ivListNull = findViewById(R.id.ivListNull);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // A margin of -50 dp makes neighbouring cards overlap the current one. The offscreen limit
        // keeps three pages on each side alive.
        viewPager.setPageMargin(-Utils.d2p(50));
        viewPager.setOffscreenPageLimit(3);
        // Must run before the adapter is created so the pager's first layout already shows the
        // cached cards.
        readCache();
        adapter = new UCardPreviewAdapter(mContext, viewPager, cards);
        viewPager.setAdapter(adapter);
        load();
        // The flag is stored under this class's name and set before the event fires. The event is
        // sent only while the stored flag is false, normally once per installation.
        boolean stat = SharedPreferencesUtils.getBoolean(getClass().getName(), "isStat", false);
        if (stat == false) {
            SharedPreferencesUtils.putBoolean(getClass().getName(), "isStat", true);
            TrackerEvent.preview(mContext, sex == 1);
        }
    }

    private void load() {
        userApi.getUCardPreviewList(sex).exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult apiResult) {
                super.onComplete(apiResult);
                List<User> list = apiResult.getParcelableArrayList("users");
                List<UCard> cardlist = new ArrayList<UCard>();
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        User user = list.get(i);
                        // Users with an empty uid are skipped and never become cards.
                        if (!TextUtils.isEmpty(user.getUid())) {
                            cardlist.add(new UCard(user));
                        }
                    }
                    // Existing cards are replaced only if at least one usable card remains. If
                    // every user lacks a uid, the old cards stay, but the placeholder is still
                    // hidden.
                    if (cardlist.size() > 0) {
                        cards.clear();
                        cards.addAll(cardlist);
                        adapter.notifyDataSetChanged();
                    }
                    ivListNull.setVisibility(View.GONE);
                } else {
                    // An empty or missing response keeps the current cards and shows the
                    // placeholder only when there are none.
                    if (cards.size() == 0) {
                        ivListNull.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onError(ApiResult apiResult) {
                super.onError(apiResult);
                // A failed request keeps cached cards visible and shows the placeholder only when
                // the list is empty.
                if (cards.size() == 0) {
                    ivListNull.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void reLoad(View v) {
        ViewUtils.preventMultipleClicks(v);
        load();
    }

    @Override
    public void onPause() {
        // 缓存
        SharedPreferencesUtils.putString(getClass().getName(), "cards" + sex, JSON.toJSONString(cards));
        super.onPause();
    }

    private void readCache() {
        // 获取缓存
        String listCache = SharedPreferencesUtils.getString(getClass().getName(), "cards" + sex, null);
        // A missing or empty cache string, or one that parses to an empty list, leaves `cards`
        // empty.
        if (StringUtils.isNotEmpty(listCache)) {
            List<UCard> uCards = JSON.parseArray(listCache, UCard.class);
            if (uCards != null && uCards.size() > 0) {
                cards.addAll(uCards);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Overrides the base back transition with a slide-out-to-bottom exit while the screen
        // underneath does not animate.
        overridePendingTransition(R.anim.no_anim,
                R.anim.slide_out_bottom);
    }


    @Override
    protected void transparentStatusBar(int statusBarHeight) {
        super.transparentStatusBar(statusBarHeight);
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.base_header),
                statusBarHeight);
    }

    @Override
    protected int swipeBackMode() {
        return 1;
    }
}
