/*
 * Horizontal strip of the gifts a user has received, backed by a list shared with GiftAdapter.
 * setData refills that list, then notifies the adapter. It also decides whether the row shows,
 * whether it shows an empty hint, and whether items can be tapped. Tapping is enabled only when
 * the shown user is the signed-in user, and a tap opens the gift detail page.
 */
package me.jaldavan.ui.view.center;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.AppManager;
import me.jaldavan.R;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.GiftBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.adapter.GiftAdapter;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.self.GiftDetailActivity;
import me.jaldavan.ui.view.base.InflatingLinearLayout;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.recyclerview.decoration.ItemDecorationBuilder;
import me.jaldavan.widget.recyclerview.manager.FixLinearLayoutManager;

public class CenterGiftItem extends InflatingLinearLayout implements BaseRecyclerAdapter.OnItemClickListener {

    private RecyclerView recyclerView;
    private TextView     hintView;
    /**
     * Passed to the adapter by reference, so setData changes this list in place and then notifies
     * the adapter.
     */
    private final List<GiftBean> gifts = new ArrayList<>();

    private final GiftAdapter giftAdapter;

    public CenterGiftItem(@NonNull Context context) {
        this(context, null);
    }

    public CenterGiftItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CenterGiftItem(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        hintView = (TextView) findViewById(R.id.tv_info_hint);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new FixLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new ItemDecorationBuilder.Builder(context).setOrientation(0).setSpace(DensityUtils.dpToPx(8)).build());

        // Item width fits about 5.5 items across the screen after six 8dp gaps. With a 1080px
        // screen and 8dp = 24px: (1080 - 144) / 5.5 ≈ 170.2, cast to 170.
        final int GIFT_ITEM_DIVIDERS = 6;
        final double GIFT_ITEM_RATIO = 5.5;
        double itemWidth = (ViewUtils.getScreenWidthDefault() - DensityUtils.dpToPx(8) * GIFT_ITEM_DIVIDERS) / GIFT_ITEM_RATIO;
        giftAdapter = new GiftAdapter(context, recyclerView, gifts, (int) itemWidth);
        recyclerView.setAdapter(giftAdapter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_center_gift_info;
    }

    public void onGiftClick(GiftBean gift, View view, int position) {
        Context context = getContext();
        // Uses the hosting context when it is a BaseActivity, otherwise the activity AppManager
        // reports as current.
        BaseActivity activity = context instanceof BaseActivity ? (BaseActivity) context : AppManager.getInstance().getCurrentActivity();
        GiftDetailActivity.start(activity, gift);
    }

    @Override
    public void onClick(Object data, View view, int position) {
        onGiftClick((GiftBean) data, view, position);
    }

    /**
     * show the gifts received by the user
     *
     * @param user user whose gifts are shown
     */
    public void setData(User user) {
        // A null user hides the whole row and leaves the existing list and adapter untouched.
        if (user == null) {
            setVisibility(GONE);
            return;
        }
        // The list is cleared before refilling, so a user with null gifts ends up with an empty
        // list instead of keeping the previous user's gifts.
        gifts.clear();
        List<GiftBean> giftBeans = user.getReceivedGifts();
        if (giftBeans != null) gifts.addAll(giftBeans);

        if (gifts.size() > 0) {
            setVisibility(VISIBLE);
            hintView.setVisibility(GONE);
            // Gift taps are enabled only on the signed-in user's own profile; otherwise the
            // listener is set to null.
            if (TextUtils.equals(user.getUid(), UserSession.getUid())) {
                giftAdapter.setItemClickListener(this);
            } else {
                giftAdapter.setItemClickListener(null);
            }
        } else {
            // With no gifts, the own profile shows the row with a hint, while another user's
            // profile hides the row.
            if (TextUtils.equals(user.getUid(), UserSession.getUid())) {
                setVisibility(VISIBLE);
                hintView.setVisibility(VISIBLE);
            } else {
                setVisibility(GONE);
            }
        }

        // Runs after every non-null update, including the hidden case, so the adapter always
        // matches the list.
        giftAdapter.notifyDataSetChanged();
    }
}
