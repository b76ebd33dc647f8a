/*
 * Lets the user search a list of telephone area codes. onCreate loads the full list from DictUtils
 * and copies it into filteredAreaCodes, then builds the RecyclerView adapter over that same list
 * object. Filtering rewrites the list in place and calls notifyDataSetChanged, so the view picks
 * up the change without a new adapter. A text watcher on the search field and an item click
 * listener, both bound to this activity, are attached in initViews.
 */
package me.jaldavan.activity.register;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

import me.jaldavan.BaseActivity;
import me.jaldavan.R;
import me.jaldavan.adapter.AreaCodeAdapter;
import me.jaldavan.entity.AreaCode;
import me.jaldavan.util.DictUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.font.EditText;

/**
 * 电话区号搜索页
 */
public class AreaCodeActivity extends BaseActivity {
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private AreaCodeAdapter adapter;
	private EditText searchEdit;

	/**
	 * The adapter keeps a reference to this exact list, so it must be cleared and refilled, never
	 * reassigned.
	 */
	ArrayList<AreaCode> filteredAreaCodes = new ArrayList<>();
	ArrayList<AreaCode> allAreaCodes;

	/**
	 * 根据关键字搜索电话区号
	 *
	 * @param text 关键字
	 */
	private void filterAreaCodes(String text) {
		filteredAreaCodes.clear();

		// Empty search text restores every entry, in its original order.
		if (text.length() == 0) {
			filteredAreaCodes.addAll(allAreaCodes);
			adapter.notifyDataSetChanged();
		} else {
			for (int i = 0; i < allAreaCodes.size(); i++) {
				AreaCode areaCode = allAreaCodes.get(i);
				// Only the code is matched, as a plain substring, e.g. "86" matches both "86" and
				// "886".
				if (areaCode.getCode().contains(text)) {
					filteredAreaCodes.add(areaCode);
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	private void initViews() {
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);

		adapter = new AreaCodeAdapter(context, recyclerView, filteredAreaCodes);
		recyclerView.setAdapter(adapter);

		searchEdit = (EditText) findViewById(R.id.edit_search);
		searchEdit.addTextChangedListener(new AreaCodeSearchWatcher(this));

		adapter.setOnItemClickListener(new AreaCodeClickListener(this));
	}

	@Override
	protected void setStatusBarHeight(int height) {
		super.setStatusBarHeight(height);
		ViewUtils.setTopPadding(findViewById(R.id.title_bar), height);
	}

	@Override
	protected boolean isTitleBarDisabled() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finishAnimation();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setWindowStyle(23);
		setContentView(R.layout.activity_area_code);

		allAreaCodes = DictUtils.loadAreaCodes(context);
		// The filtered list is seeded before initViews, so the adapter shows every code on its
		// first draw.
		filteredAreaCodes.addAll(allAreaCodes);
		initViews();
	}
}
