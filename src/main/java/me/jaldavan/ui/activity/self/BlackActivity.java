/*
 * Lists the users the current account has blacklisted in a refreshable, pageable list whose
 * adapter reads the shared blackList. On creation it shows the entries cached under the user's id,
 * then refreshes from the server shortly after first focus, and saves up to 20 entries on destroy.
 * Paging sends the actionTime of the first or last entry as a cursor. Long-pressing an entry
 * offers removal through cancelBlacklist. Tapping one fetches the user's info and opens
 * OthersCenterActivity.
 */
package me.jaldavan.ui.activity.self;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.app.AppFlags;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.activity.OthersCenterActivity;
import me.jaldavan.ui.activity.base.BaseStateListActivity;
import me.jaldavan.ui.adapter.VisitorAdapter;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.util.helper.TitleBarHelper;
import me.jaldavan.widget.CommonStatusView;
import me.jaldavan.widget.dialog.BottomListDialog;
import me.jaldavan.widget.dialog.ItemClickListener;
import me.jaldavan.widget.recyclerview.decoration.divider.DividerBuilder;
import me.jaldavan.widget.toast.ToastManager;

public class BlackActivity extends BaseStateListActivity {
	
	/**
	 * The adapter is built over this same list instance, so every change here must be followed by
	 * an adapter notify call.
	 */
	private List<User> blackList = new ArrayList<>();
	private UserApi userApi;
	
	@SuppressLint("ClickableViewAccessibility")
	private void initTitleBar() {
		setTitle(R.string.settings_subtitle_black);
		// The setup calls below cast adapter directly, so it must already be set when initData
		// runs.
		getRecyclerView().setHasFixedSize(true);
		
		setupItemClick();
		setupRemoveListener();
		
		TitleBarHelper.attachTopTouch(this, R.id.title_bar, 10);
	}
	
	private void loadCachedUsers() {
		// The cache is keyed per account, so a different login never shows another account's list.
		List<User> cachedUsers = CacheManager.getInstance().getList(cacheKey(), User.class);
		if (cachedUsers != null) {
			blackList.addAll(cachedUsers);
			if(adapter != null){
				((VisitorAdapter) adapter).notifyDataSetChanged();
			}
		}
		// The empty or content state is chosen from the list as it stands after the cache load.
		if (blackList.size() == 0 ) {
			getStatusView().showEmpty();
		} else {
			getStatusView().showContent();
		}
	}
	
	private void saveCachedUsers() {
		// Saves at most the first 20 entries; 35 entries save 20, and 7 save all 7.
		CacheManager.getInstance().putObject(cacheKey(), blackList.subList(0, Math.min(20, blackList.size())));
	}
	
	@NonNull
	private String cacheKey() {
		return "BlackActivityUserList" + UserSession.getUid();
	}

	private void setupRemoveListener() {
		((VisitorAdapter) adapter).setItemLongClickListener(new BaseRecyclerAdapter.OnItemLongClickListener<User>() {

			@Override
			public boolean onItemLongClick(final User user, View view, int pos) {
				BottomListDialog dialog = new BottomListDialog(activity);
				dialog.setItems(new String[]{BlackActivity.this.getString(R.string.black_btn_remove)});
				dialog.setItemClickListener(new ItemClickListener() {

					@Override
					public void onItemClick(int index) {
						// The dialog has a single option, so any index means remove; on success
						// the user is dropped locally and the whole list is redrawn.
						ApiTask task = userApi.cancelBlacklist(user.getUid()).startWithListener(new DefaultTaskListener() {

							@Override
							public void onSuccess(ApiResult result) {
								super.onSuccess(result);
								blackList.remove(user);

								((VisitorAdapter) adapter).notifyDataSetChanged();
								ToastManager.showRes(R.string.toast_black_remove_success);
							}

							@Override
							public void onFinish(ApiTask task) {
								super.onFinish(task);
								requestTasks.remove(task);
							}
							
						});
						requestTasks.add(task);
					}

				});
				dialog.show();
				return false;
			}
			
		});
	}

	private void setupItemClick() {
		((VisitorAdapter) adapter).setItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<User>() {
			
			@Override
			public void onClick(final User user, View view, int pos) {
				// Fetches fresh user info before opening the profile, then passes the returned
				// "user" parcelable on.
				ApiTask task = new UserApi(activity).getUserInfo(user.getUid(), true).startWithListener(new DefaultTaskListener() {

					@Override
					public void onSuccess(ApiResult result) {
						super.onSuccess(result);
						Intent intent = new Intent(activity, OthersCenterActivity.class);
						intent.putExtra("user", result.<User>getParcelable("user"));
						startActivity(intent);
						afterOpenActivity();
					}

					@Override
					public void onFinish(ApiTask task) {
						super.onFinish(task);
						requestTasks.remove(task);
					}
					
				});
				requestTasks.add(task);
			}
			
		});
	}

	private void loadUsers(final boolean loadMore) {
		// The cursor is 0 when the list is empty; otherwise refresh sends the first entry's
		// actionTime and load-more sends the last entry's.
		long lastTime = 0;
		if (blackList.size() > 0) {
			lastTime = blackList.get(loadMore ? blackList.size() - 1 : 0).getActionTime();
		}
		
		ApiTask task = userApi.getBlacklist(lastTime, loadMore).startWithListener(new DefaultTaskListener() {
			
			@Override
			public void onSuccess(ApiResult result) {
				super.onSuccess(result);
				List<User> newUsers = result.getParcelableList("users");
				// A missing "users" list ends the refresh without an error flag and removes the
				// footer.
				if(newUsers == null){
					finishRefresh(0,false);
					getUserAdapter().clearFooter();
					return;
				}

				int count = newUsers.size();
				if (loadMore) {
					// An empty page on load-more shows the no-more footer instead of merging.
					if (count == 0) {
						getUserAdapter().showNoMore();
					} else {
						// New entries are merged into blackList, and each change is reported as a
						// single-item change or a range insert instead of a full redraw.
						UserDataUtils.mergeList(blackList, newUsers, false, new UserDataUtils.ListChangeListener() {
							
							@Override
							public void onItemChanged(int pos) {
								getUserAdapter().changeItem(pos);
							}
							
							@Override
							public void onItemRangeInserted(int start, int count) {
								getUserAdapter().insertItems(start, count);
							}
							
						});
						getUserAdapter().resetFooter();
					}
				} else {
					if (count > 0) {
						// A refresh page under 20 entries is treated as newer entries: duplicates
						// are removed and the page goes on top; with 5 new users, the old list
						// follows those 5. A page of 20 or more replaces the list and clears the
						// footer.
						if (count < 20) {
							blackList.removeAll(newUsers);
							blackList.addAll(0, newUsers);
							getUserAdapter().notifyDataSetChanged();
						} else {
							blackList.clear();
							blackList.addAll(0, newUsers);
							getUserAdapter().notifyDataSetChanged();
							getUserAdapter().clearFooter();
						}
					}
					// A refresh that returns zero users leaves the list unchanged.
					finishRefresh(500,false);
				}
			}
			
			@Override
			public void onFailure(ApiResult result, boolean isNetworkFailed) {
				super.onFailure(result, isNetworkFailed);
				// A failed load-more shows a retry button; a failed refresh ends with the error
				// flag set.
				if (loadMore){
					((VisitorAdapter) adapter).showLoadMoreButton();
				} else {
					finishRefresh(0,true);
				}
			}
			
			@Override
			public void onFinish(ApiTask task) {
				super.onFinish(task);
				requestTasks.remove(task);
			}
			
		});
		
		requestTasks.add(task);
	}

	@Override
	protected void initStatusView(CommonStatusView view) {
		view.setEmptyContent("目前还没有被拉黑的人", "", R.drawable.ic_status_empty_gray);
		view.setErrorContent(getString(R.string.status_error), getString(R.string.status_error_subtitle), R.drawable.ic_status_error_gray);
		view.setNetworkErrorContent(getString(R.string.status_no_network), getString(R.string.status_no_network_subtitle), R.drawable.ic_status_error_gray);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_common_refresh_list;
	}

	@Override
	protected void initData(@Nullable Bundle state) {
		initTitleBar();
		userApi = new UserApi(activity);
		// userApi must be set before any refresh, and the cached entries appear before the network
		// result.
		loadCachedUsers();
	}

	@Override
	protected void onFirstFocus() {
		super.onFirstFocus();
		// The first refresh is posted to the main thread 100 ms after the window first gains
		// focus.
		ThreadUtils.runOnMainThread(this ::refresh, 100);
	}

	@Override
	protected RecyclerView.ItemDecoration createItemDecoration() {
		return new DividerBuilder(activity)
			.setSize(DensityUtils.dpToPx(0.5f))
			.setColor(getResources().getColor(R.color.gray_line))
			.build();
	}

	@Override
	protected HeaderFooterAdapter createListAdapter() {
		return getUserAdapter();
	}
	
	protected VisitorAdapter getUserAdapter() {
		// Returns the adapter the base class already holds; otherwise it builds one over
		// blackList, without assigning it to the field here.
		if(adapter != null) return (VisitorAdapter) adapter;

		VisitorAdapter adapter = new VisitorAdapter(activity, getRecyclerView(), blackList);
		adapter.setHasStableIds(AppFlags.isFlagThree());
		return adapter;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		afterCloseActivity();
	}

	@Override
	public void onDestroy() {
		// Saves the list before the base class tears down.
		saveCachedUsers();
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		loadUsers(false);
	}

	@Override
	public void onLoadMore() {
		loadUsers(true);
	}

	@Override
	protected boolean isSwipeBackEnabled() {
		return true;
	}
}
