/*
 * Lists the house entries of the cached session user, each row numbered. A row shows either a
 * district name with a count of one or the degree_auth_ing string. A button opens the manual
 * verification editor. onResume reloads the shared houses list from UserSession, notifies the
 * adapter and resizes the RecyclerView; onFirstFocus resizes it again once screen positions are
 * known. updateListHeight fits the list to its rows so the add button sits just below it. At ten
 * or more entries it hides the button and lets the list fill its parent.
 */
package me.jaldavan.ui.activity.self;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.HouseBean;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.recyclerview.decoration.divider.DividerBuilder;
import me.jaldavan.widget.recyclerview.manager.FixLinearLayoutManager;

public class HouseActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private TextView addButton;
    private RecyclerView.Adapter adapter;

    /**
     * Filled only in onResume. The adapter reads it directly, so every change must be followed by
     * notifyDataSetChanged.
     */
    private final List<HouseBean> houses = new ArrayList<>();

    private void findViews() {
        addButton = (TextView) findViewById(R.id.btn_add);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        LinearLayoutManager manager = new FixLinearLayoutManager(activity);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);

        RecyclerView.ItemDecoration divider = new DividerBuilder(activity)
                .setDividerHeight(DensityUtils.dpToPx(10))
                .setColor(Color.TRANSPARENT)
                .build();
        recyclerView.addItemDecoration(divider);

        adapter = new BaseRecyclerAdapter(this, recyclerView) {

            @Override
            public int getItemCount() {
                return houses == null ? 0 : houses.size();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                HouseViewHolder vh = (HouseViewHolder) holder;
                // The number is built left to right as int plus 1, then string, so position 2
                // shows "3".
                vh.numberText.setText(position + 1 + "");

                HouseBean house = houses.get(position);
                // State 1 resolves the location into district names and joins the first two, so
                // getDistrictNames must return at least two entries for such a house. Any other
                // state shows the degree_auth_ing text and hides the count.
                if (house.getState() == 1) {
                    String[] locationArray = UserDataUtils.getDistrictNames(house.getLocation());
                    vh.contentText.setText(locationArray[0] + locationArray[1]);
                    vh.countText.setText("1套");
                    vh.countText.setVisibility(View.VISIBLE);
                } else {
                    vh.contentText.setText(R.string.degree_auth_ing);
                    vh.countText.setVisibility(View.GONE);
                }

            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new HouseViewHolder(HouseActivity.this.getLayoutInflater()
                        .inflate(R.layout.item_house, parent, false));
            }

            class HouseViewHolder extends RecyclerView.ViewHolder {

                private TextView numberText, contentText, countText;

                public HouseViewHolder(View itemView) {
                    super(itemView);
                    numberText = (TextView) itemView.findViewById(R.id.tv_num);
                    contentText = (TextView) itemView.findViewById(R.id.tv_content);
                    countText = (TextView) itemView.findViewById(R.id.tv_count);
                }
            }
        };

        recyclerView.setAdapter(adapter);
    }

    /**
     * The height is 0 when the list is empty and MATCH_PARENT at ten or more entries. Otherwise it
     * is 60 dp per row, reduced when the list would push the add button off screen. Example at
     * density 2 with 3 houses: 360 px. With the list top at 1500, a button 100 px high and a
     * screen of 1920, 1500+360+100 exceeds 1920, so the height becomes 1920-100-60-1500 = 260.
     */
    private void updateListHeight() {
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();

        int height = 0;
        if (houses != null && houses.size() > 0) {

            if (houses.size() >= 10) {
                addButton.setVisibility(View.GONE);
                height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {

                addButton.setVisibility(View.VISIBLE);

                int[] location = new int[2];
                // getLocationOnScreen gives real coordinates only after layout, which is why
                // onFirstFocus calls this method as well as onResume.
                recyclerView.getLocationOnScreen(location);

                height = DensityUtils.dpToPx(60) * houses.size();

                // The check leaves no margin, but the reduced height keeps an extra 30 dp below
                // the add button.
                if (location[1] + height + addButton.getHeight() > ViewUtils.getScreenHeightDefault()) {
                    height = ViewUtils.getScreenHeightDefault() - addButton.getHeight() - DensityUtils.dpToPx(30) - location[1];
                }

            }
        }

        // Setting the params back asks the RecyclerView to lay out again at the new height.
        params.height = height;
        recyclerView.setLayoutParams(params);
    }

    /**
     * The temporary click disable stops a double tap from opening two editors. The intent passes 1
     * under the key "type".
     */
    public void addAuth(View view) {

        ViewUtils.disableClickTemporarily(view);

        Intent intentAuth = new Intent(activity, EditArtificialAuthActivity.class);
        intentAuth.putExtra("type", 1);
        startActivity(intentAuth);

        enterFromRight();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_house;
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        findViews();
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();
        updateListHeight();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        enterFromLeft();
    }

    @Override
    protected void onResume() {
        super.onResume();
        houses.clear();
        // The session user is read on every resume, so any change to its house list made while
        // this screen was hidden shows on return.
        List<HouseBean> result = UserSession.getUser().getHouseList();
        if (result != null) {
            houses.addAll(result);
        }

        // The adapter must be notified before updateListHeight, which reads houses.size().
        adapter.notifyDataSetChanged();

        updateListHeight();
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }
}
