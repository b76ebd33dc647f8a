/*
 * Shows a list of post labels in one of two layouts chosen by the "extra_type" extra. With type 0
 * it is a one-column text list, and tapping a row returns that label to the caller as a result.
 * Any other type shows a two-column grid built by LabelAdapter. initData fills the shared labels
 * list from the per-user cache and picks the loading or content state. On first focus a network
 * refresh is scheduled only when that list is empty or the cache is stale. A successful fetch
 * replaces the list in place and notifies whichever adapter was created.
 */
package me.jaldavan.ui.activity.community;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.PostRequestFactory;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.community.PostLabelBean;
import me.jaldavan.ui.activity.base.BaseStateListActivity;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.ui.adapter.view.LabelAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.CommonStatusView;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.recyclerview.decoration.GridSpacingDecoration;
import me.jaldavan.widget.recyclerview.decoration.divider.DividerBuilder;
import me.jaldavan.widget.recyclerview.manager.FixGridLayoutManager;

/**
 * 文章标签页面
 */
public class PostLabelActivity extends BaseStateListActivity<HeaderFooterAdapter> {

    /**
     * One backing list shared by both adapters and the fetch callback; it is changed in place
     * (clear/addAll) and never reassigned, so adapters holding this reference see every update.
     */
    private List<PostLabelBean> labels = new ArrayList<PostLabelBean>();
    /**
     * Defaults to 0 when the extra is missing; 0 selects the picker list, and any other value
     * selects the grid for the title, adapter, layout manager and decoration alike.
     */
    private int labelType;

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected void initStatusView(CommonStatusView statusView) {
        statusView.setEmptyContent(getString(R.string.community_no_label), null, R.drawable.ic_status_empty_gray);
        statusView.setErrorContent(getString(R.string.status_error),
                getString(R.string.status_error_subtitle), R.drawable.ic_status_error_gray);
        statusView.setNetworkErrorContent(getString(R.string.status_no_network),
                getString(R.string.status_no_network_subtitle), R.drawable.ic_status_error_gray);
    }

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        PostLabelBean currentLabel = getIntent().getParcelableExtra("extra_label");
        labelType = getIntent().getIntExtra("extra_type", 0);
        return super.shouldAbortCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_common_refresh_list;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        updateTitle();
        loadCachedLabels();
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();
        refreshLabelsIfNeeded();
    }

    private void updateTitle() {
        setTitle(0 == labelType ? R.string.community_label_title : R.string.community_all_label);
    }

    private void loadCachedLabels() {
        // Returns null when nothing is cached under this user's key, in which case the list stays
        // empty.
        List<PostLabelBean> labelList = CacheManager.getInstance().getList(getCacheKey(), PostLabelBean.class);
        if (null != labelList) {
            labels.addAll(labelList);
            // The adapter may not exist yet at this point, so the notify is guarded.
            if (null != adapter) {
                adapter.notifyDataSetChanged();
            }
        }
        // An empty list shows the loading state until the refresh answers; cached entries are
        // shown at once.
        if (labels.size() == 0) {
            getStatusView().showLoading();
        } else {
            getStatusView().showContent();
        }
    }

    private void refreshLabelsIfNeeded() {
        // Fresh, non-empty cache skips the network and only enables pull-to-refresh; otherwise a
        // refresh is posted to the main thread 100 ms later.
        if (labels.size() > 0 && !CacheManager.getInstance().isStale(getCacheKey())) {
            setRefreshEnabled(true);
        } else {
            ThreadUtils.runOnMainThread(this::refresh, 100L);
        }
    }

    @Override
    protected HeaderFooterAdapter createListAdapter() {
        // Returns the existing adapter if there is one, so the type branch below runs only while
        // no adapter exists.
        if (adapter != null) {
            return adapter;
        }
        if (0 == labelType) {
            return new HeaderFooterAdapter(this, getRecyclerView()) {

                @Override
                public int getDataCount() {
                    return labels.size();
                }

                @Override
                protected RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
                    TextView labelView = new TextView(context);
                    labelView.setBackgroundResource(R.drawable.btn_bg_white_light_gray);
                    labelView.setTextAppearance(context, R.style.font_black);
                    labelView.setGravity(Gravity.CENTER_VERTICAL);
                    // Rows span the full width, are 45 dp tall and have 15 dp horizontal padding.
                    labelView.setPadding(DensityUtils.dpToPx(15.0F), 0, DensityUtils.dpToPx(15.0F), 0);
                    labelView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(45.0F)));
                    // Empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
                    return new RecyclerView.ViewHolder(labelView) {
                    };
                }

                @Override
                protected void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
                    PostLabelBean labelBean = labels.get(position);
                    TextView labelView = (TextView) holder.itemView;
                    labelView.setText(labelBean.getContent());
                    holder.itemView.setOnClickListener(view -> onLabelSelected(position, view));
                }

                private void onLabelSelected(int position, View view) {
                    // Throttles repeated taps on the row before the result is sent.
                    ViewUtils.disableClickTemporarily(view);
                    PostLabelBean label = labels.get(position);
                    // Reuses the launching intent, adds the chosen label as "label", returns
                    // RESULT_OK and leaves through onBackPressed so the exit animation plays.
                    Intent intent = getIntent();
                    intent.putExtra("label", label);
                    setResult(RESULT_OK, intent);
                    onBackPressed();
                }
            };
        }
        // Three 10 dp gaps (left, middle, right) are removed before halving, e.g. 1080 px screen
        // at 3x density: (1080 - 3*30) / 2 = 495 px wide, 247 px tall.
        int labelWidth = (ViewUtils.getScreenWidthDefault() - 3 * DensityUtils.dpToPx(10.0F)) / 2;
        int labelHeight = labelWidth / 2;
        return new LabelAdapter(recyclerView, this, labels, labelWidth, labelHeight);
    }


    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        if (0 == labelType) {
            return super.createLayoutManager();
        }
        // Two spans, matching the width split computed for LabelAdapter items.
        return new FixGridLayoutManager(this, 2);
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        if (0 == labelType) {
            return new DividerBuilder(activity)
                    .setSize(DensityUtils.dpToPx(0.5f))
                    .setMargin(DensityUtils.dpToPx(15.0F))
                    .setColor(getResources().getColor(R.color.gray_line))
                    .build();
        }
        // The 10 dp spacing is the same gap subtracted in the item width calculation.
        return new GridSpacingDecoration(2, DensityUtils.dpToPx(10.0F), true);
    }

    @Override
    public void onRefresh() {
        fetchLabels();
    }

    private void fetchLabels() {
        ApiTask task = new PostRequestFactory(this)
                .getLabels()
                .startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        List<PostLabelBean> updatedLabels = result.getParcelableList("labels");
                        // A null or empty response keeps the current list, so the cached labels
                        // stay on screen.
                        if (null != updatedLabels && updatedLabels.size() > 0) {
                            labels.clear();
                            labels.addAll(0, updatedLabels);
                        }
                        // Success ends the refresh after a 500 ms delay with false; failure ends
                        // it at once with true.
                        finishRefresh(500L, false);
                        PostLabelActivity.this.adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(ApiResult result, boolean networkError) {
                        super.onFailure(result, true);
                        finishRefresh(0L, true);
                    }

                    @Override
                    public void onFinish(ApiTask task) {
                        super.onFinish(task);
                        requestTasks.remove(task);
                    }
                });
        // The task is tracked while in flight and removed in onFinish.
        requestTasks.add(task);
    }

    public static String getCacheKey() {
        // Appends the current user id, so each user has a separate cache entry; being static,
        // other classes can address the same entry.
        return "PostLabelActivityLabelList" + UserSession.getUid();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs the exit animation after the base back handling.
        enterFromLeft();
    }
}
