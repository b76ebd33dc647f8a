/*
 * Lists the logged-in user's cars in a vertical RecyclerView and sizes that list so it fits above
 * the add button. The adapter reads the shared `cars` field directly. Every `onResume` refills
 * that field from `UserApi.getLoginUser()`, notifies the adapter and then recomputes the list
 * height. The height is computed again once the window is visible, because the list's screen
 * position and the button's height are only real after layout. The add action opens
 * `EditArtificialAuthActivity` with a `type` extra of 2.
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
import me.jaldavan.entity.Car;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.font.TextView;
import me.jaldavan.view.recyclerviewdivider.HorizontalDividerItemDecoration;

public class CarActivity extends BaseActivity {
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    /**
     * The adapter and `refreshRecyclerViewHeight` both read this list. It is never reassigned, so
     * the adapter sees changes made by clear and addAll.
     */
    private List<Car> cars = new ArrayList<>();
    private TextView btnAdd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.activity_car);
        initLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing first keeps repeated resumes from stacking duplicate entries; if the user's car
        // list is null, the field stays empty and the list shows no rows.
        cars.clear();
        // This local `cars` shadows the field, so `this.cars` on the next line is the list the
        // adapter reads.
        List<Car> cars = UserApi.getLoginUser().getCarList();
        if (cars != null) this.cars.addAll(cars);
        adapter.notifyDataSetChanged();
        // Must run after the refill, because the height is derived from the current number of
        // cars.
        refreshRecyclerViewHeight();
    }

    private void initLayout() {
        btnAdd = (TextView) findViewById(R.id.btn_add);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(mContext);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        // A transparent 10dp divider works only as vertical spacing between rows.
        recyclerView.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(mContext).size(Utils.d2p(10)).color(Color.TRANSPARENT).build());
        adapter = new BaseRecyclerViewAdapter(recyclerView) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new MyViewHolder(getLayoutInflater().inflate(R.layout.layout_authed_item, parent, false));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                MyViewHolder viewHolder = (MyViewHolder) holder;
                // Row numbers are one-based: position 0 shows "1".
                viewHolder.tvNum.setText(position + 1 + "");
                Car car = cars.get(position);
                // State 1 shows the brand and the count line; any other state shows the
                // `text_auth` string instead. Each branch sets the count's visibility because
                // holders are recycled and would otherwise keep the previous row's setting.
                if (car.getState() == 1) {
                    viewHolder.tvContent.setText(car.getBrand());
                    viewHolder.tvCount.setText("1套");
                    viewHolder.tvCount.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tvContent.setText(R.string.text_auth);
                    viewHolder.tvCount.setVisibility(View.GONE);
                }
            }

            @Override
            public int getItemCount() {
                // Returns 0 rather than failing when the list is null, although the field is
                // initialised and never set to null.
                return cars == null ? 0 : cars.size();
            }

            class MyViewHolder extends RecyclerView.ViewHolder {
                private TextView tvNum, tvContent, tvCount;

                public MyViewHolder(View itemView) {
                    super(itemView);
                    tvNum = (TextView) itemView.findViewById(R.id.tv_num);
                    tvContent = (TextView) itemView.findViewById(R.id.tv_content);
                    tvCount = (TextView) itemView.findViewById(R.id.tv_count);
                }
            }
        };
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onWindowVisible() {
        super.onWindowVisible();
        refreshRecyclerViewHeight();
    }

    /**
     * Assumes each row is 60dp. With 10 or more cars the add button is hidden and the height is
     * -1, which is MATCH_PARENT. With 1 to 9 cars the list takes rows × 60dp, unless that would
     * push the button below the screen. Example with 60dp = 180 px: 3 cars give 540. With the top
     * at 400, a 150 px button and a 1920 px screen, 400 + 540 + 150 = 1090 fits, so the height is
     * 540. With 9 cars, 1620 overflows, so the height becomes 1920 − 150 − 30dp − 400.
     */
    private void refreshRecyclerViewHeight() {
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        if (cars != null && cars.size() > 0) {
            if (cars.size() >= 10) {
                btnAdd.setVisibility(View.GONE);
                params.height = -1;
                recyclerView.setLayoutParams(params);
            } else {
                btnAdd.setVisibility(View.VISIBLE);
                int[] location = new int[2];
                recyclerView.getLocationOnScreen(location);
                int recyclerH = Utils.d2p(60) * cars.size();
                // Before layout, `btnAdd.getHeight()` is 0 and the location may not be final,
                // which is why `onWindowVisible` calls this again.
                if (location[1] + recyclerH + btnAdd.getHeight() > ViewUtils.getScreenHeight()) {
                    params.height = ViewUtils.getScreenHeight() - btnAdd.getHeight() - Utils.d2p(30) - location[1];
                    recyclerView.setLayoutParams(params);
                } else {
                    params.height = recyclerH;
                    recyclerView.setLayoutParams(params);
                }
            }
        } else {
            // No cars collapses the list to zero height.
            params.height = 0;
            recyclerView.setLayoutParams(params);
        }
    }

    public void addAuth(View v) {
        ViewUtils.preventMultipleClicks(v);
        Intent intent = new Intent(mContext, EditArtificialAuthActivity.class);
        // The `type` extra 2 is what `EditArtificialAuthActivity` receives from this screen.
        intent.putExtra("type", 2);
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
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.status_bar), statusBarH);
    }

    @Override
    protected int swipeBackMode() {
        return 1;
    }
}
