/*
 * Shows the current user's car entries from UserSession as a numbered list that is reloaded on
 * every resume. An add button opens EditArtificialAuthActivity with type 2. The list height is set
 * by hand so it grows with the item count and leaves room for the add button. At 10 or more
 * entries, the button is hidden and the list fills its parent.
 */
package me.jaldavan.ui.activity.self;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.CarBean;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.recyclerview.decoration.divider.DividerBuilder;
import me.jaldavan.widget.recyclerview.manager.FixLinearLayoutManager;

public class CarActivity extends BaseActivity {
	
	private RecyclerView recyclerView;
	private RecyclerView.Adapter adapter;
	/**
	 * Reused across resumes: it is cleared and refilled from the session each time.
	 */
	private List<CarBean> carList = new ArrayList<>();
	private TextView addButton;

	private void initList() {
		addButton = (TextView) findViewById(R.id.btn_add);
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		LinearLayoutManager layoutManager = new FixLinearLayoutManager(activity);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		//分割线
		recyclerView.addItemDecoration(new DividerBuilder(activity)
		.setSize(DensityUtils.dpToPx(10))
		.setColor(0)
		.build());
		
		adapter = new BaseRecyclerAdapter(this, recyclerView) {

			@Override
			public int getItemCount() {
				return carList == null ? 0 : carList.size();
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				CarItemViewHolder carHolder = (CarItemViewHolder) holder;
				// Numbers are 1-based, so position 0 shows "1".
				carHolder.numberView.setText(String.valueOf(position + 1));
				CarBean car = carList.get(position);
				// State 1 shows the brand with an empty, visible status view; any other state
				// shows the degree_auth_ing text and hides the status view.
				if(car.getState() == 1){
					carHolder.brandView.setText(car.getBrand());
					carHolder.statusView.setText("");
					carHolder.statusView.setVisibility(View.VISIBLE);
				} else {
					carHolder.brandView.setText(R.string.degree_auth_ing);
					carHolder.statusView.setVisibility(View.GONE);
				}
			}

			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				// Rows reuse the item_house layout and its tv_num, tv_content and tv_count views.
				return new CarItemViewHolder(CarActivity.this.getLayoutInflater().inflate(R.layout.item_house, parent, false));
			}
			
			class CarItemViewHolder extends RecyclerView.ViewHolder {
				
				private TextView numberView, brandView, statusView;
				
				public CarItemViewHolder(View itemView) {
					super(itemView);
					numberView = (TextView) itemView.findViewById(R.id.tv_num);
					brandView = (TextView) itemView.findViewById(R.id.tv_content);
					statusView = (TextView) itemView.findViewById(R.id.tv_count);
				}
			}
		};
		recyclerView.setAdapter(adapter);
	}
	
	private void updateListHeight() {
		ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
		
		if (carList != null && carList.size() > 0) {
			int height = 0;
			// At 10 or more entries, the add button is hidden and the list takes MATCH_PARENT.
			if (carList.size()>= 10) {
				addButton.setVisibility(View.GONE);
				height = ViewGroup.LayoutParams.MATCH_PARENT;
			} else {
				addButton.setVisibility(View.VISIBLE);
				//屏幕剩余空间
				int[] position = new int[2];
				recyclerView.getLocationOnScreen(position);
				// Each row is allotted 60 dp, so 5 entries ask for 300 dp. If that would push the
				// add button past the screen bottom, the height is cut to the screen height minus
				// the list's top, the button height and 30 dp.
				height = (DensityUtils.dpToPx(60) * carList.size());
				if(position[1] + height + addButton.getHeight() > ViewUtils.getScreenHeightDefault()){
					height = ViewUtils.getScreenHeightDefault() - addButton.getHeight() - DensityUtils.dpToPx(30) - position[1];
				}
			}
			params.height = height;
		} else {
			// An empty list collapses to height 0; the add button's visibility is left as it was.
			params.height = 0;
		}
		
		recyclerView.setLayoutParams(params);
	} 
	
	public void addAuth(View v){
		ViewUtils.disableClickTemporarily(v);
		Intent intent = new Intent(activity, EditArtificialAuthActivity.class);
		intent.putExtra("type", 2);
		startActivity(intent);
		afterOpenActivity();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_car;
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		initList();
	}
	
	@Override
	protected void onFirstFocus() {
		super.onFirstFocus();
		// Runs again once the window has focus, because the list's screen position and the button
		// height depend on layout having happened.
		updateListHeight();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		afterCloseActivity();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		carList.clear();
		// Expects a logged-in session; a null car list simply leaves the list empty.
		List<CarBean> carBeans = UserSession.getUser().getCarList();
		if(carBeans != null){
			carList.addAll(carBeans);
		}
		
		adapter.notifyDataSetChanged();
		updateListHeight();
	}

	@Override
	protected boolean isSwipeBackEnabled() {
		return true;
	}
}
