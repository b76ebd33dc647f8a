/*
 * Lists the logged-in user's houses in a vertical RecyclerView with 10 dp transparent gaps, and
 * lets the user add one by opening EditArtificialAuthActivity with type 1. onResume rebuilds the
 * list from the login user every time, so a house added on that screen appears on return; it then
 * notifies the adapter and resizes the list. refreshRecyclerViewHeight sizes the RecyclerView to
 * its rows so the add button sits right below it, caps the height at the screen bottom, and hides
 * the button once there are 10 or more houses.
 */
package me.jaldavan.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.adapter.BaseRecyclerViewAdapter;
import me.jaldavan.api.UserApi;
import me.jaldavan.entity.House;
import me.jaldavan.util.DataUtils;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.font.TextView;
import me.jaldavan.view.recyclerviewdivider.HorizontalDividerItemDecoration;

/**
 * @effect 房产认证
 */
public class HouseActivity extends BaseActivity {


    private TextView btnAdd;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    /**
     * Read by both the adapter and the height logic; it is refilled in place and never reassigned,
     * so the adapter always reads this same list.
     */
    private List<House> houses = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(2130903084);
        initLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing before adding means repeated resumes never duplicate entries; a null list from
        // the user leaves the screen empty.
        houses.clear();
        List<House> list = UserApi.getLoginUser().getHouseList();
        if (list != null) {
            houses.addAll(list);
        }
        adapter.notifyDataSetChanged();
        refreshRecyclerViewHeight();
    }

    private void initLayout() {
        btnAdd = (TextView) findViewById(R.id.house_add);
        recyclerView = (RecyclerView) findViewById(R.id.house_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        HorizontalDividerItemDecoration itemDecoration = new HorizontalDividerItemDecoration.Builder(mContext)
                .size(Utils.d2p(10))
                .color(Color.TRANSPARENT)
                .build();
        recyclerView.addItemDecoration(itemDecoration);
        adapter = new BaseRecyclerViewAdapter(recyclerView) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new MyViewHolder(HouseActivity.this.getLayoutInflater().inflate(2130903139, parent, false));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                MyViewHolder viewHolder = (MyViewHolder) holder;
                // Row numbers start at 1, so position 0 shows 1.
                viewHolder.tvNum.setText(position + 1 + "");

                House house = houses.get(position);
                // State 1 shows the first two address parts derived from the house location,
                // joined together, plus a fixed count label; any other state shows a fixed string
                // resource and hides the count.
                if (house.getState() == 1) {
                    String[] address = DataUtils.getAddress(house.getLocation());
                    viewHolder.tvContent.setText(address[0] + address[1]);
                    viewHolder.tvCount.setText("1\u5957");
                    viewHolder.tvCount.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tvContent.setText(2131165252);
                    viewHolder.tvCount.setVisibility(View.GONE);
                }
            }

            @Override
            public int getItemCount() {
                return houses == null ? 0 : houses.size();
            }

            class MyViewHolder extends RecyclerView.ViewHolder {
                private TextView tvNum, tvContent, tvCount;

                public MyViewHolder(View itemView) {
                    super(itemView);
                    tvNum = (TextView) itemView.findViewById(R.id.item_house_num);
                    tvContent = (TextView) itemView.findViewById(R.id.item_house_content);
                    tvCount = (TextView) itemView.findViewById(R.id.item_house_count);
                }
            }
        };
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onWindowVisible() {
        super.onWindowVisible();
        // Runs again once the window is visible, because getLocationOnScreen and btnAdd.getHeight
        // give real values only after layout, and during onResume they may still be zero.
        refreshRecyclerViewHeight();
    }

    private void refreshRecyclerViewHeight() {
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        // An empty list collapses to height 0; the add button's visibility is left as it was.
        if (houses == null || houses.size() <= 0) {
            params.height = 0;
            recyclerView.setLayoutParams(params);
        } else {
            // At 10 or more houses the add button is hidden and the list fills its parent, so it
            // scrolls instead of growing.
            if (houses.size() >= 10) {
                btnAdd.setVisibility(View.GONE);
                params.height = RecyclerView.LayoutParams.MATCH_PARENT;
                recyclerView.setLayoutParams(params);
            } else {
                btnAdd.setVisibility(View.VISIBLE);
                int[] location = new int[2];
                recyclerView.getLocationOnScreen(location);
                // Each row is counted as 60 dp. With 3 houses the list wants 180 dp; if the list
                // top plus 180 dp plus the button height passes the screen height, the list is cut
                // to the screen height minus the button height minus 30 dp minus the list top,
                // which keeps the button on screen.
                int recyclerHeight = Utils.d2p(60) * houses.size();
                if (location[1] + recyclerHeight + btnAdd.getHeight() > ViewUtils.getScreenHeight()) {
                    params.height = ViewUtils.getScreenHeight() - btnAdd.getHeight() - Utils.d2p(30) - location[1];
                    recyclerView.setLayoutParams(params);
                } else {
                    params.height = recyclerHeight;
                    recyclerView.setLayoutParams(params);
                }
            }
        }
    }

    public void addAuth(View v) {
        ViewUtils.preventMultipleClicks(v);
        Intent intent = new Intent(mContext, EditArtificialAuthActivity.class);
        intent.putExtra("type", 1);
        startActivity(intent);
        overridePendingTransitionEnter();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransitionBack();
    }

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        ViewUtils.addTopPaddingAndHeight(findViewById(2131624048), statusBarH);
    }

    @Override
    protected int swipeBackMode() {
        return 1;
    }
}
