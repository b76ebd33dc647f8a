/*
 * Shows a three-column staggered grid of GIFs fetched through SearchApi.searchGiphy with an empty
 * keyword, 100 per page. At start it shows the cached list, and on first focus it either refreshes
 * page 1 or only enables pull-to-refresh. Page 1 replaces the shared list, and later pages append
 * to it. Tapping the keyword field or the search button opens GifSearchActivity. A GIF picked
 * there is returned to this activity's caller. On destroy, the first 40 items are written back to
 * the cache.
 */
package me.jaldavan.ui.activity.msg;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.SearchApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.model.bean.third.biaioqing.ThirdGifBean;
import me.jaldavan.ui.activity.base.BaseStateListActivity;
import me.jaldavan.ui.adapter.ThirdGifAdapter;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.TitleBarHelper;
import me.jaldavan.widget.CommonStatusView;
import me.jaldavan.widget.font.EditText;
import me.jaldavan.widget.recyclerview.decoration.GridSpacingDecoration2;

public class HotGifActivity extends BaseStateListActivity implements View.OnClickListener {
    /**
     * Passed to the adapter in getGifAdapter, so it is changed in place and every change is
     * followed by an adapter notification.
     */
    private List<ThirdGifBean> gifList = new ArrayList<>();
    /**
     * The last page requested; loadPage sets it before the request and puts the previous value
     * back on failure.
     */
    private int currentPage = 1;
    private SearchApi gifHelper;


    private void loadHotGifs() {
        getStatusView().showLoading();
        // The loading state stays up until applyCachedList decides whether there is anything to
        // show.
        CacheManager.getInstance().getListAsync(getCacheKey(), ThirdGifBean.class, this::applyCachedList);
    }

    @NonNull
    private String getCacheKey() {
        return "HotGifNew";
    }

    private void saveGifCache() {
        if (gifList.isEmpty()) {
            return;
        }
        // Caps the cache at 40 items; with 130 loaded, only indices 0 to 39 are stored, and an
        // empty list leaves the old cache untouched.
        CacheManager.getInstance().putObject(getCacheKey(), gifList.subList(0, Math.min(40, gifList.size())));
    }

    private void loadPage(final int page) {
        // Kept so a failed request can roll back; with currentPage 2, a load-more asks for 3,
        // fails, and currentPage returns to 2 so the next load-more retries 3.
        final int prePage = currentPage;
        currentPage = page;
        ApiTask task = gifHelper.searchGiphy(currentPage, 100, "");
        task.startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult results) {
                super.onSuccess(results);
                ArrayList list = results.getParcelableList("list");
                if (list != null) {
                    // Later pages append, and an empty page marks the end. The insert start is the
                    // old size; 100 items plus 100 new inserts at 100 with count 100.
                    if (page > 1) {
                        if (list.size() == 0) {
                            getGifAdapter().showNoMoreData("没有更多搜索结果了");
                        } else {
                            gifList.addAll(list);
                            getGifAdapter().insertItems(gifList.size() - list.size(), list.size());
                            getGifAdapter().resetFooter();
                        }
                    } else {
                        // Page 1 replaces the list only when List.equals finds a difference, so a
                        // refresh that matches the cached items skips a full redraw.
                        if (!gifList.equals(list)) {
                            gifList.clear();
                            gifList.addAll(list);
                            getGifAdapter().notifyDataSetChanged();
                        }
                        getGifAdapter().clearFooter();
                        finishRefresh(0, false);
                    }
                } else {
                    // A response without a list still ends the refresh without an error state.
                    finishRefresh(0, false);
                    getGifAdapter().clearFooter();
                }
            }

            @Override
            public void onFailure(ApiResult result, boolean showTip) {
                // Passes true whatever showTip was, so the base listener is always asked to show a
                // tip.
                super.onFailure(result, true);
                currentPage = prePage;
                if (page > 1) {
                    getGifAdapter().showLoadMoreButton();
                } else {
                    finishRefresh(0, true);
                }
            }

            @Override
            public void onFinish(ApiTask task) {
                super.onFinish(task);
                // Pairs with addRequest below so finished tasks leave the tracked set.
                removeRequest(task);
            }
        });
        addRequest(task);
    }

    private void applyCachedList(List list) {
        // Cache is applied only when nothing has loaded yet and the activity is alive, so a
        // network result that came first is never overwritten. An empty or null cache keeps the
        // loading state for the network request.
        if (gifList.isEmpty() && !isDestroyed()) {
            if (list != null) {
                gifList.addAll(list);
                if (adapter != null) {
                    ((ThirdGifAdapter) adapter).notifyDataSetChanged();
                }
            }
            if (gifList.size() == 0) {
                getStatusView().showLoading();
            } else {
                getStatusView().showContent();
            }
        }
    }

    @Override
    protected void initStatusView(CommonStatusView statusView) {
        statusView.setEmptyContent(getString(R.string.list_null_list), null, R.drawable.ic_status_empty_search);
        statusView.setErrorContent(getString(R.string.list_null_list), null, R.drawable.ic_status_empty_search);
        statusView.setNetworkErrorContent("网络状态不好", "稍后点击重试", R.drawable.ic_status_error_gray);
    }

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        gifHelper = new SearchApi(this);
        return super.shouldAbortCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_search_list;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void initData(Bundle savedInstanceState) {
        setTitle(R.string.gif_search_title);
        ((ImageView) findViewById(R.id.btn_back)).setImageResource(R.drawable.ic_back_x_black);
        TitleBarHelper.attachTopTouch(this, R.id.title_bar, 0x10);
        int padding = DensityUtils.dpToPx(1.0F);
        getRecyclerView().setPadding(padding, padding, padding, padding);
        getRecyclerView().setClipToPadding(false);
        EditText etKeyword = (EditText) findViewById(R.id.et_keyword);
        // The field never takes keyboard focus; with btn_search it only routes to onClick, which
        // opens the search screen.
        etKeyword.setFocusableInTouchMode(false);
        etKeyword.setClickable(false);
        etKeyword.setHint(R.string.gif_search);
        setClickListeners(this, R.id.et_keyword, R.id.btn_search);
        loadHotGifs();
    }


    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();
        // cached list older than one hour is refreshed
        if (CacheManager.getInstance().isExpired(getCacheKey(), 3600000L)) {
            refresh();
        } else {
            setRefreshEnabled(true);
        }
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        // The column count 3 matches the span count in createLayoutManager.
        return new GridSpacingDecoration2(3, ThirdGifAdapter.spacing);
    }

    @Override
    protected HeaderFooterAdapter createListAdapter() {
        return getGifAdapter();
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        // Items are not moved between spans to close gaps.
        manager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        return manager;
    }

    @Override
    protected boolean hasCustomItemCount() {
        return false;
    }

    protected ThirdGifAdapter getGifAdapter() {
        // Created lazily so createListAdapter and the load callbacks share one adapter bound to
        // gifList.
        if (adapter == null) {
            adapter = new ThirdGifAdapter(this, getRecyclerView(), gifList);
        }
        return (ThirdGifAdapter) adapter;
    }

    @Override
    public void onLoadMore() {
        loadPage(currentPage + 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK with a GIF forwards it to the caller and closes. RESULT_FIRST_USER closes
        // without a result. Any other code shows the grid hidden by onClick and stays open.
        if (resultCode == RESULT_OK) {
            ThirdGifBean result = data.getParcelableExtra("result");
            if (result == null) {
                return;
            }
            Intent intent = getIntent();
            intent.putExtra("result", result);
            setResult(RESULT_OK, intent);
        } else if (resultCode != RESULT_FIRST_USER) {
            getRecyclerView().setVisibility(View.VISIBLE);
            return;
        }
        onBackPressed();
        clearTransition();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitToBottom();
    }

    @Override
    public void onClick(View v) {
        // Blocks repeat taps so the search screen is not launched twice.
        ViewUtils.disableClickTemporarily(v);
        startActivityForResult(new Intent(this, GifSearchActivity.class), 0);
        fadeIn();
        // Hidden while the search screen is on top; onActivityResult makes it visible again when
        // returning without closing.
        getRecyclerView().setVisibility(View.INVISIBLE);
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    public void onDestroy() {
        // Saves before the base teardown runs.
        saveGifCache();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Page 1 replaces the list rather than appending.
        loadPage(1);
    }
}
