/*
 * Lets the user search GIFs by keyword, shows the results in a three-column staggered grid with
 * paging, and shows a panel of recent keywords when the keyboard height changes.
 * search(targetPage) handles refresh, load-more, history taps and the search button. It puts the
 * keyword at the front of the history, requests 100 items for the page, and then either replaces
 * or appends to gifList, which the adapter shares. History is loaded asynchronously from
 * CacheManager under a per-user key during creation and is written back, capped at ten entries, in
 * onDestroy. The page field is advanced before each request and rolled back if the request fails.
 */
package me.jaldavan.ui.activity.msg;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.api.SearchApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.third.biaioqing.ThirdGifBean;
import me.jaldavan.ui.activity.base.BaseStateListActivity;
import me.jaldavan.ui.adapter.ThirdGifAdapter;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.KeyboardHeightHelper;
import me.jaldavan.util.helper.KeyboardUtils;
import me.jaldavan.util.helper.SimpleTextWatcher;
import me.jaldavan.util.helper.TitleBarHelper;
import me.jaldavan.widget.CommonStatusView;
import me.jaldavan.widget.FlowLayout;
import me.jaldavan.widget.filter.LengthLimitFilter;
import me.jaldavan.widget.filter.SimplifyFilter;
import me.jaldavan.widget.font.EditText;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.recyclerview.decoration.GridSpacingDecoration2;

public class GifSearchActivity extends BaseStateListActivity implements View.OnClickListener {

    /**
     * Created in shouldAbortCreate, before initData, so it exists by the time any search runs.
     */
    private SearchApi gifApi;
    /**
     * Container from the layout that holds historyLayout; fading it in or out swaps the history
     * panel with the result grid.
     */
    private ViewGroup topLayout;
    private FlowLayout historyLayout;
    private EditText keywordInput;
    /**
     * Last requested page, starting at 1; onLoadMore asks for page + 1.
     */
    private int page = 1;
    /**
     * The adapter is built around this same list, so each change to it must be followed by an
     * adapter notify call.
     */
    private List<ThirdGifBean> gifList = new ArrayList<ThirdGifBean>();
    /**
     * Most recent keyword first; search() inserts at index 0 and onDestroy persists the head of
     * the list.
     */
    private List<String> historyList = new ArrayList<>();
    /**
     * Lets onKeyboardHidden ignore its first callback instead of closing the screen.
     */
    private boolean firstLoad = true;

    /**
     * Scopes the history to the signed-in user, e.g. uid 42 gives "gif_history_42".
     */
    @NonNull
    private String historyKey() {
        return "gif_history_" + UserSession.getUid();
    }

    /**
     * Fades the grid out and the panel in, slides the panel down to its resting offset, then
     * rebuilds the tags. Blank entries are skipped and at most ten tags are added. A tap on a tag
     * searches for it and a long press deletes it.
     */
    private void showHistory() {
        // With no history, the grid stays visible instead of an empty panel.
        if (historyList == null || historyList.isEmpty()) {
            hideHistory();
            return;
        }
        ViewUtils.fadeView(topLayout, 300L, true);
        ViewUtils.fadeView(getRecyclerView(), 300L, false);
        ViewUtils.animateTranslationAxis(historyLayout, 1, historyLayout.getTranslationY(), 0, 300);
        historyLayout.removeAllViews();
        int index = 0;
        for (String name : historyList) {
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            // index counts only tags that were added, so blank entries do not use up any of the
            // ten slots.
            if (index >= 10) {
                break;
            }
            TextView tag = ViewUtils.addTagView(historyLayout, name, 1);
            if (tag != null) {
                tag.setTextAppearance(App.appContext, R.style.font_black_middle);
                tag.setOnClickListener(v -> onHistoryClick(name, v));
                tag.setOnLongClickListener(v -> removeHistoryItem(name, v));
            }
            index++;
        }
    }

    /**
     * Reverses showHistory and slides the panel back to -100dp, the same offset initData gives it
     * at start.
     */
    private void hideHistory() {
        ViewUtils.fadeView(getRecyclerView(), 300L, true);
        ViewUtils.fadeView(topLayout, 300L, false);
        ViewUtils.animateTranslationAxis(historyLayout, 1, historyLayout.getTranslationY(), -DensityUtils.dp2px(100), 300);
    }

    /**
     * Shared by refresh (targetPage 1) and load-more (page + 1).
     */
    private void search(final int targetPage) {
        String keyword = keywordInput.getText().toString();
        // An empty keyword clears the results, ends the refresh, disables pull-to-refresh and
        // returns before any request, leaving the history unchanged.
        if (TextUtils.isEmpty(keyword)) {
            gifList.clear();
            getGifAdapter().showNoMoreData("");
            finishRefresh(0, false);
            setRefreshEnabled(false);
            getGifAdapter().notifyDataSetChanged();
            return;
        } else if (targetPage == 1) {
            getGifAdapter().clearFooter();
            setRefreshEnabled(true);
        }
        hideHistory();
        // Removes matching entries before the keyword is reinserted at the front, so repeating a
        // search moves it to the top.
        for (int i = 0; i < historyList.size(); i++) {
            if (keyword.equals(historyList.get(i))) {
                historyList.remove(i);
            }
        }
        historyList.add(0, keyword);
        KeyboardUtils.hideKeyboard(this, keywordInput);
        // Kept so onFailure can roll back. For example, with page 3, loading page 4 fails, page
        // returns to 3, and the next load-more asks for 4 again.
        int oldPage = page;
        page = targetPage;
        // Requests 100 results per page.
        ApiTask request = gifApi.searchGiphy(page, 100, keyword);
        request.startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult data) {
                super.onSuccess(data);
                ArrayList<ThirdGifBean> list = data.getParcelableList("list");
                if (list != null) {
                    // For load-more, an empty page shows the end-of-results footer. Otherwise only
                    // the new range is inserted: 100 existing plus 100 new gives insertItems(100,
                    // 100).
                    if (targetPage > 1) {  // loadmore
                        if (list.size() == 0) {
                            getGifAdapter().showNoMoreData("没有更多搜索结果了");
                        } else {
                            gifList.addAll(list);
                            getGifAdapter().insertItems(gifList.size() - list.size(), list.size());
                            getGifAdapter().resetFooter();
                        }
                    } else {
                        // On the first page, the list is replaced and the grid fully redrawn only
                        // when the results differ under List.equals.
                        if (!gifList.equals(list)) {
                            gifList.clear();
                            gifList.addAll(list);
                            getGifAdapter().notifyDataSetChanged();
                        }
                        getGifAdapter().clearFooter();
                        finishRefresh(0, false);
                    }
                } else {
                    finishRefresh(0, false);
                    getGifAdapter().clearFooter();
                }
            }

            @Override
            public void onFailure(ApiResult data, boolean showToast) {
                // Passes true, so the base listener is asked to show a toast whatever showToast
                // holds.
                super.onFailure(data, true);
                page = oldPage;
                // A failed load-more leaves a button to retry it. A failed first page ends the
                // refresh with the error flag.
                if (targetPage > 1) {
                    getGifAdapter().showLoadMoreButton();
                } else {
                    finishRefresh(0, true);
                }
            }

            @Override
            public void onFinish(ApiTask request) {
                super.onFinish(request);
                // Pairs with the addRequest call below, so the request is dropped from the tracked
                // set once it finishes.
                removeRequest(request);
            }
        });
        addRequest(request);
    }

    /**
     * Merges the cached history behind the entries already in memory. Cached items already present
     * are removed from the cached list first, so searches made before the cache returned stay in
     * front. The passed list is modified.
     */
    private void addHistory(final List list) {
        if (list != null) {
            list.removeAll(historyList);
            historyList.addAll(list);
        }
    }

    /**
     * The keyboard's search action runs a first-page search. Returning false reports the action as
     * not handled.
     */
    private boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) { // 搜索按钮
            onRefresh();
        }
        return false;
    }

    /**
     * Returning true consumes the long press, so the tag's click listener does not also fire and
     * start a search.
     */
    private boolean removeHistoryItem(String name, View v) {
        historyList.remove(name);
        historyLayout.removeView(v);
        return true;
    }

    /**
     * A tap on the top area only dismisses the keyboard.
     */
    private void onRetryClick(View v) {
        KeyboardUtils.hideKeyboard(activity, keywordInput);
    }

    /**
     * Setting the text fires the text watcher, which clears old results before the new first-page
     * search starts.
     */
    private void onHistoryClick(String name, View v) {
        KeyboardUtils.hideKeyboard(activity, keywordInput);
        keywordInput.setText(name);
        keywordInput.setSelection(keywordInput.getText().length());
        search(1);
    }

    @Override
    protected void initStatusView(CommonStatusView statusView) {
        // The empty state and the error state use the same text and image.
        statusView.setEmptyContent(getString(R.string.list_null_list), null, R.drawable.ic_status_empty_search);
        statusView.setErrorContent(getString(R.string.list_null_list), null, R.drawable.ic_status_empty_search);
        statusView.setNetworkErrorContent("网络状态不好", "稍后点击重试", R.drawable.ic_status_error_gray);
    }

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        // The history load runs asynchronously and merges through addHistory whenever it returns,
        // possibly after the user has already searched.
        gifApi = new SearchApi(this);
        CacheManager.getInstance().getListAsync(historyKey(), String.class, list -> {
            addHistory(list);
        });
        return super.shouldAbortCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_list;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(R.string.gif_search_title);
        ((ImageView) findViewById(R.id.btn_back)).setImageResource(R.drawable.ic_back_x_black);
        historyLayout = new FlowLayout(this);
        topLayout = (ViewGroup) findViewById(R.id.layout_top);
        topLayout.setVisibility(View.VISIBLE);
        topLayout.setClipToPadding(false);
        topLayout.addView(historyLayout);
        topLayout.setOnClickListener(this::onRetryClick);
        historyLayout.setHorizontalSpacing(DensityUtils.dp2px(10));
        historyLayout.setMaxLines(4);
        historyLayout.setVerticalSpacing(DensityUtils.dp2px(10));
        // Starts hidden 100dp above its resting place, which is the same offset hideHistory uses.
        historyLayout.setTranslationY(-DensityUtils.dp2px(100));
        historyLayout.setBackgroundColor(Color.WHITE);
        // A 1dp inset around the grid, with clipping off so items can draw into the padding.
        int landing = DensityUtils.dp2px(1);
        getRecyclerView().setPadding(landing, landing, landing, landing);
        getRecyclerView().setClipToPadding(false);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.bg_activity));

        setClickListeners(this, R.id.btn_search);
        ViewUtils.setDefaultTouchFeedback(findView(R.id.btn_search));
        keywordInput = (EditText) findViewById(R.id.et_keyword);
        keywordInput.addInputFilter(new SimplifyFilter());
        keywordInput.addInputFilter(new LengthLimitFilter(10));
        keywordInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        keywordInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the input backs out of the screen. Any other edit discards the current
                // results and hides the status view until the next search.
                if (keywordInput.getText().length() == 0) {
                    onBackPressed();
                } else if (gifList.size() > 0) {
                    gifList.clear();
                    getGifAdapter().notifyDataSetChanged();
                    getStatusView().setVisibility(View.GONE);
                }
                super.onTextChanged(s, start, before, count);
            }
        });
        keywordInput.setHint(R.string.gif_search);
        ViewUtils.addClearButton(keywordInput);
        TitleBarHelper.attachTopTouch(this, R.id.title_bar, 16);
        // A prefilled keyword makes the input unfocusable until onFirstFocus, shows the loading
        // state and searches immediately.
        final String keyword = getIntent().getStringExtra("keyword");
        if (!TextUtils.isEmpty(keyword)) {
            keywordInput.setText(keyword);
            keywordInput.setSelection(keyword.length());
            keywordInput.setFocusable(false);
            keywordInput.setFocusableInTouchMode(false);
            getStatusView().showLoading();
            search(1);
        }
    }

    @Override
    public void back(View v) {
        // Sets result code 1 before finishing, then plays the slide-down exit.
        setResult(1);
        super.back(v);
        exitToBottom();
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();
        // Restores the focusability that initData turned off for a prefilled keyword, and puts the
        // caret at the end.
        if (keywordInput.getText().length() != 0) {
            keywordInput.setSelection(keywordInput.getText().length());
            keywordInput.setFocusable(true);
            keywordInput.setFocusableInTouchMode(true);
        }
        KeyboardHeightHelper.attach(this, new KeyboardHeightHelper.KeyboardHeightListener() {
            @Override
            public void onHeightChanged(int height) {
                showHistory();
            }

            @Override
            public void onKeyboardHidden() {
                // The first hide, or any hide while not resumed, is ignored; firstLoad is cleared
                // here. After that, hiding the keyboard with empty input closes the screen.
                if (firstLoad || !resumed) {
                    firstLoad = false;
                    return;
                }
                if (hasFocused && keywordInput.getText().length() == 0) {
                    onBackPressed();
                }
            }
        });
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        // Three columns, matching the span count of the layout manager.
        return new GridSpacingDecoration2(3, ThirdGifAdapter.spacing);
    }

    @Override
    protected HeaderFooterAdapter createListAdapter() {
        return getGifAdapter();
    }

    /**
     * Lazily creates the results adapter and returns it. It is the single owner of the adapter
     * over gifList.
     */
    protected ThirdGifAdapter getGifAdapter() {
        // adapter is the base-class field; the cast holds as long as it is only assigned here.
        if (adapter == null) {
            adapter = new ThirdGifAdapter(this, getRecyclerView(), gifList);
        }
        return (ThirdGifAdapter) adapter;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        fadeOut();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_search) {
            onRefresh();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves at most the ten most recent keywords; for example, 13 entries saves indices 0
        // through 9.
        CacheManager.getInstance().putObject(historyKey(), historyList.subList(0, Math.min(10, historyList.size())));
    }

    @Override
    public void onRefresh() {
        // Refresh always restarts from the first page.
        search(1);
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        return layoutManager;
    }

    @Override
    protected boolean hasCustomItemCount() {
        return false;
    }

    @Override
    public void onLoadMore() {
        // Because a failure rolls page back, calling this again retries the same page.
        search(page + 1);
    }
}
