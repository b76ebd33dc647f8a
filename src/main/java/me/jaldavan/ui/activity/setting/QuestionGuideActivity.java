/*
 * Shows a paged list of help or guide entries, chosen by the intent's type extra (0 or 1), and
 * opens a tapped entry as a web page. Cached entries for that type appear at once in initData. A
 * refresh 100 ms after first focus then replaces them with entries from AppApi. Load-more requests
 * send the last entry's action time as a cursor and merge the new items in. guideBeans is shared
 * with the adapter, and onDestroy writes up to 20 entries back to the cache under a key for the
 * type.
 */
package me.jaldavan.ui.activity.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.AppApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.BaseApi;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.app.AppFlags;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.model.bean.QuestionGuideBean;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.base.BaseStateListActivity;
import me.jaldavan.ui.activity.other.WebActivity;
import me.jaldavan.ui.adapter.QuestionGuideAdapter;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.ui.adapter.base.LoadMoreAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.util.helper.TitleBarHelper;
import me.jaldavan.widget.CommonStatusView;
import me.jaldavan.widget.recyclerview.decoration.divider.DividerBuilder;

public class QuestionGuideActivity extends BaseStateListActivity {

    /**
     * Backing list given to the adapter; a change here appears on screen only after an adapter
     * notify call.
     */
    private List<QuestionGuideBean> guideBeans = new ArrayList<>();
    /**
     * Read from the type extra in shouldAbortCreate, default 0; it chooses the title, the
     * requested list and the cache key.
     */
    private int guideType;

    private AppApi listRequest;

    @SuppressLint("ClickableViewAccessibility")
    private void initTitleAndList() {
        // Type 0 shows the helper title and any other value the guide title.
        setTitle(guideType == 0 ? R.string.settings_subtitle_helper : R.string.settings_subtitle_guide);
        getRecyclerView().setHasFixedSize(true);
        // Casts the adapter field, so that field must already hold a QuestionGuideAdapter when
        // initData runs.
        setupAdapterListener();
        TitleBarHelper.attachTopTouch(this, R.id.title_bar, 10);
    }

    private void loadCachedGuides() {
        List<QuestionGuideBean> cachedGuideBeans = CacheManager.getInstance().getList(getCacheKey(), QuestionGuideBean.class);
        // A null cache result leaves the list empty, and the status view then shows loading until
        // the first refresh answers.
        if (cachedGuideBeans != null) {
            guideBeans.addAll(cachedGuideBeans);
            if (adapter != null) {
                getGuideAdapter().notifyDataSetChanged();
            }
        }
        if (guideBeans.size() == 0) {
            getStatusView().showLoading();
        } else {
            getStatusView().showContent();
        }
    }

    private void saveCachedGuides() {
        // Caps the cache at the first 20 entries: with 35 loaded items it stores indexes 0 to 19,
        // and with 5 items it stores all 5.
        int size = Math.min(20, guideBeans.size());
        CacheManager.getInstance().putObject(getCacheKey(), guideBeans.subList(0, size));
    }

    @NonNull
    private String getCacheKey() {
        // One key per type, such as QuestionGuide0 and QuestionGuide1, so the help and guide lists
        // keep separate caches.
        return "QuestionGuide" + guideType;
    }

    private void setupAdapterListener() {
        ((QuestionGuideAdapter) adapter).setItemClickListener((BaseRecyclerAdapter.OnItemClickListener<QuestionGuideBean>) this::onGuideClicked);
    }

    public static void openHelpPage(Activity context) {
        Intent intent = new Intent(context, QuestionGuideActivity.class);
        // Type 0 opens the help list; openGuidePage below passes 1 instead.
        intent.putExtra("type", 0);
        context.startActivity(intent);
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).enterFromRight();
        }
    }

    private void onGuideClicked(QuestionGuideBean item, View v, int position) {
        // Builds the page address from the entry id through BaseApi.buildSecureUrl and opens it
        // with the entry's title.
        String url = BaseApi.buildSecureUrl("static/faq/index.html?id=" + item.getId());
        WebActivity.open(this, url, item.getTitle());
    }

    public static void openGuidePage(Activity context) {
        Intent intent = new Intent(context, QuestionGuideActivity.class);
        intent.putExtra("type", 1);
        context.startActivity(intent);
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).enterFromRight();
        }
    }

    private void loadGuides(boolean more) {
        // A cursor of 0 asks for the first page; a load-more sends the last entry's action time,
        // so a list whose last item has time 1500 sends 1500.
        long last = 0;
        if (guideBeans.size() > 0 && more) {
            last = guideBeans.get(guideBeans.size() - 1).getActionTime();
        }
        ApiTask task = listRequest.getQuestionGuideList(guideType, last, more)
                .startWithListener(new DefaultTaskListener() {

                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        List<QuestionGuideBean> infos = result.getParcelableList("list");
                        // A missing list counts as empty, so a load-more that returns no list
                        // shows the no-more footer.
                        if (infos == null) {
                            infos = Collections.emptyList();
                        }
                        int count = infos.size();
                        if (more) {
                            if (count == 0) {
                                getGuideAdapter().showNoMore();
                            } else {
                                // The merge may change rows already in the list or insert new
                                // ones, and the listener forwards each change to the matching
                                // adapter notification.
                                UserDataUtils.mergeList(guideBeans, infos, false, new UserDataUtils.ListChangeListener() {

                                    @Override
                                    public void onItemChanged(int position) {
                                        getGuideAdapter().changeItem(position);
                                    }

                                    @Override
                                    public void onItemRangeInserted(int positionStart, int itemCount) {
                                        getGuideAdapter().insertItems(positionStart, itemCount);
                                    }
                                });
                                getGuideAdapter().resetFooter();
                            }
                        } else {
                            // A refresh replaces the whole list, clears the footer and ends the
                            // refresh indicator after 500 ms with no error.
                            guideBeans.clear();
                            guideBeans.addAll(infos);
                            getGuideAdapter().notifyDataSetChanged();
                            getGuideAdapter().clearFooter();
                            finishRefresh(500L, false);
                        }
                    }

                    @Override
                    public void onFailure(ApiResult result, boolean isCanceled) {
                        super.onFailure(result, isCanceled);
                        // A failed load-more shows a retry button, while a failed refresh ends at
                        // once with the error flag set.
                        if (more) {
                            ((QuestionGuideAdapter) adapter).showLoadMoreButton();
                        } else {
                            finishRefresh(0L, true);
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
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        // Runs before initData, so guideType is set before the title and the cache key use it.
        guideType = getIntent().getIntExtra("type", 0);
        return super.shouldAbortCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_common_refresh_list;
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        initTitleAndList();
        listRequest = new AppApi(activity);
        loadCachedGuides();
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();
        // Starts the first network refresh 100 ms after the window first gains focus, after the
        // cached entries are already shown.
        ThreadUtils.runOnMainThread(this::refresh, 100L);
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        return new DividerBuilder(activity).setSize(
                DensityUtils.dpToPx(0.5f))
                .setColor(getResources().getColor(R.color.gray_line))
                .build();
    }

    @Override
    protected LoadMoreAdapter createListAdapter() {
        return getGuideAdapter();
    }

    protected QuestionGuideAdapter getGuideAdapter() {
        // Returns the existing adapter once it is set. Before that, each call builds a new adapter
        // on guideBeans without storing it, and createListAdapter hands that adapter to the base
        // class.
        if (adapter != null) {
            return (QuestionGuideAdapter) adapter;
        }
        QuestionGuideAdapter adapter = new QuestionGuideAdapter(activity, getRecyclerView(), guideBeans);
        // Stable ids are on only when AppFlags.isFlagThree returns true.
        adapter.setHasStableIds(AppFlags.isFlagThree());
        return adapter;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        enterFromLeft();
    }

    @Override
    protected void initStatusView(CommonStatusView statusView) {
        statusView.setEmptyContent("暂无数据", "", R.drawable.ic_status_empty_gray);
        statusView.setErrorContent(getString(R.string.status_error),
                getString(R.string.status_error_subtitle),
                R.drawable.ic_status_error_gray);
        statusView.setNetworkErrorContent(getString(R.string.status_no_network),
                getString(R.string.status_no_network_subtitle),
                R.drawable.ic_status_error_gray);
    }

    @Override
    public void onDestroy() {
        // Saves before super.onDestroy, so the current list is cached for the next visit.
        saveCachedGuides();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Refresh and load-more both go through loadGuides and differ only in the more flag.
        loadGuides(false);
    }

    @Override
    public void onLoadMore() {
        loadGuides(true);
    }
}
