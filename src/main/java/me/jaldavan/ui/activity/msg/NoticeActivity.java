/*
 * Lists system notices with pull-to-refresh and load-more. initData wires the button handler and
 * shows up to 20 notices cached for the current user, so the list appears before any network
 * reply. 100 ms after first focus, a refresh replaces the list with the server's newest page and
 * resets the unread system count. Load-more pages by the createTime of the last held notice and
 * merges the reply. On destroy, the first 20 notices are written back under the same per-user key.
 */
package me.jaldavan.ui.activity.msg;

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
import me.jaldavan.api.MessageApi;
import me.jaldavan.api.PaymentApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.app.AppFlags;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.NoticeBean;
import me.jaldavan.ui.activity.base.BaseStateListActivity;
import me.jaldavan.ui.activity.self.PlusVActivity;
import me.jaldavan.ui.adapter.NoticeAdapter;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.util.helper.TitleBarHelper;
import me.jaldavan.widget.CommonStatusView;
import me.jaldavan.widget.recyclerview.decoration.divider.DividerBuilder;

public class NoticeActivity extends BaseStateListActivity {

	/**
	 * The adapter is built over this same list, so every change here must be followed by an
	 * adapter notification.
	 */
	private final List<NoticeBean> notices = new ArrayList<>();
	private MessageApi noticeRequest;

	@SuppressLint("ClickableViewAccessibility")
	private void initList() {
		setTitle(R.string.msg_item_notice);
		getRecyclerView().setHasFixedSize(true);
		((NoticeAdapter) adapter).setSecondaryClickListener(new BaseRecyclerAdapter.OnItemSecondaryClickListener() {
			// Only taps on the item's button view act. They fetch membership products, log the
			// entry, and open PlusVActivity with the products and permission list.
			public void onNoticeClick(final NoticeBean noticeBean, View view, int position) {
				if (view.getId() == R.id.button) {
					new PaymentApi(activity).getMemberProducts().startWithListener(new DefaultTaskListener() {
						@Override
						public void onSuccess(ApiResult result) {
							super.onSuccess(result);
							EventTracker.trackPayEnter(activity, EventTracker.ProfileTab.NOTICE);
							Intent intent = new Intent(NoticeActivity.this.activity, PlusVActivity.class);
							intent.putParcelableArrayListExtra("products", result.getParcelableList("products"));
							intent.putStringArrayListExtra("memberPermList", result.getStringList("memberPermList"));
							startActivity(intent);
							enterFromRight();
						}
					});
				}
			}

			@Override
			public void onClick(Object item, View view, int position) {
				onNoticeClick((NoticeBean) item, view, position);
			}
		});
		TitleBarHelper.attachTopTouch(this, R.id.title_bar, 10);
	}

	/**
	 * Appends cached notices to the list. The status view shows loading when nothing was cached
	 * and content otherwise, so an empty cache waits for the first refresh.
	 */
	private void loadCachedNotices() {
		List<NoticeBean> notices = CacheManager.getInstance().getList(getCacheKey(), NoticeBean.class);
		if (notices != null) {
			this.notices.addAll(notices);
			if (adapter != null)
				((NoticeAdapter) adapter).notifyDataSetChanged();
		}
		if (this.notices.size() == 0) getStatusView().showLoading();
		else getStatusView().showContent();
	}

	private void cacheNotices() {
		// Stores at most the first 20 notices; for example, 35 loaded notices store indices 0 to
		// 19, while 5 store all 5.
		CacheManager.getInstance().putObject(getCacheKey(), notices.subList(0, Math.min(20, notices.size())));
	}

	@NonNull
	private String getCacheKey() {
		// The key includes the user id, so each account keeps its own cache.
		return "NoticeActivityNoticeList" + UserSession.getUid();
	}

	/**
	 * @param isLoadMore 是否是加载更多
	 */
	private void loadNotices(final boolean isLoadMore) {
		// A cursor of 0 requests the newest page. Load-more sends the createTime of the last
		// notice currently held instead.
		long cursor = 0;

		if (notices.size() > 0 && isLoadMore) {
			cursor = notices.get(notices.size() - 1).getCreateTime();
		}
		ApiTask task = noticeRequest.getUnreadNoticeList(cursor, isLoadMore)
									.startWithListener(new DefaultTaskListener() {
			@Override
			public void onSuccess(ApiResult result) {
				super.onSuccess(result);
				List<NoticeBean> list = result.getParcelableList("notices");
				// A null list ends the refresh without the failure flag and removes the footer.
				if (list == null) {
					finishRefresh(0, false);
					getNoticeAdapter().clearFooter();
					return;
				}
				int size = list.size();
				// For load-more, an empty page shows the no-more footer. Otherwise new items are
				// merged through UserDataUtils with per-item adapter notifications, and the footer
				// is reset.
				if (isLoadMore) {
					if (size == 0) {
						getNoticeAdapter().showNoMoreData("没有更早的通知了");
					} else {
						UserDataUtils.mergeList(notices, list, false, new UserDataUtils.ListChangeListener() {
							@Override
							public void onItemChanged(int position) {
								getNoticeAdapter().changeItem(position);
							}

							@Override
							public void onItemRangeInserted(int positionStart, int itemCount) {
								getNoticeAdapter().insertItems(positionStart, itemCount);
							}
						});
						getNoticeAdapter().resetFooter();
					}
				} else {
					// For a refresh, the unread system count is cleared and the list is replaced
					// only when the server returned items, so an empty page keeps what is shown.
					// The refresh then ends after 500 ms.
					MessageApi.setUnreadSystemMsgCount(0, true);
					if (size > 0) {
						notices.clear();
						notices.addAll(0, list);
						getNoticeAdapter().notifyDataSetChanged();
						getNoticeAdapter().clearFooter();
					}
					finishRefresh(500, false);
				}
			}

			@Override
			public void onFailure(ApiResult result, boolean networkSucceed) {
				super.onFailure(result, true);
				// A load-more failure puts a load-more button in the footer, while a refresh
				// failure ends the refresh with the failure flag set.
				if (isLoadMore) {
					((NoticeAdapter) adapter).showLoadMoreButton();
				} else {
					finishRefresh(0, true);
				}
			}

			@Override
			public void onFinish(ApiTask finished) {
				super.onFinish(finished);
				requestTasks.remove(finished);
			}
		});
		requestTasks.add(task);
	}

	@Override
	protected void initStatusView(CommonStatusView statusView) {
		statusView.setEmptyContent(getString(R.string.notice_null_list), null, R.drawable.ic_status_empty_gray);
		statusView.setErrorContent(getString(R.string.status_error),getString(R.string.status_error_subtitle), R.drawable.ic_status_error_gray);
		statusView.setNetworkErrorContent(getString(R.string.status_no_network), getString(R.string.status_no_network_subtitle), R.drawable.ic_status_error_gray);
	}

	@Override protected int getLayoutId() {
		return R.layout.activity_common_refresh_list;
	}

	@Override
	protected void initData(@Nullable Bundle savedInstanceState) {
		initList();
		noticeRequest = new MessageApi(activity);
		loadCachedNotices();
	}

	@Override protected void onFirstFocus() {
		super.onFirstFocus();
		ThreadUtils.runOnMainThread(this::refresh, 100);
	}

	@Override protected RecyclerView.ItemDecoration createItemDecoration() {
		return new DividerBuilder(activity)
				.size(DensityUtils.dpToPx(0.5f))
				.color(getResources().getColor(R.color.gray_line))
				.build();
	}

	@Override
	protected HeaderFooterAdapter createListAdapter() {
		return getNoticeAdapter();
	}

	/**
	 * Returns the adapter already held when it exists. Otherwise it builds one over notices, with
	 * stable ids following AppFlags.isFlagThree().
	 */
	protected NoticeAdapter getNoticeAdapter() {
		if (adapter != null) return (NoticeAdapter) adapter;
		NoticeAdapter newAdapter = new NoticeAdapter(activity, getRecyclerView(), notices);
		newAdapter.setHasStableIds(AppFlags.isFlagThree());
		return newAdapter;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		enterFromLeft();
	}

	@Override
	public void onDestroy() {
		// Caching runs before super.onDestroy, while the list still holds this session's notices.
		cacheNotices();
		super.onDestroy();
	}

	@Override
	protected boolean isSwipeBackEnabled() {
		return true;
	}

	@Override
	public void onRefresh() {
		loadNotices(false);
	}

	@Override
	public void onLoadMore() {
		loadNotices(true);
	}
}
