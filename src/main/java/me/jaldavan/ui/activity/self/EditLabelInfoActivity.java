/*
 * Shows a grid of predefined labels for one of four categories and lets the user toggle and submit
 * them: sport is 0, travel 1, food 2 and pet 3. Labels load first from CacheManager under a key
 * for each type. On first focus they are fetched from the server if the cache is empty or more
 * than an hour old. After each load the labels are marked selected where they match the session
 * user's list for that category. submit sends the selected labels through UserApi and closes the
 * screen on success.
 */
package me.jaldavan.ui.activity.self;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.HobbyBean;
import me.jaldavan.model.bean.SampleLabelBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.adapter.SampleLabelAdapter;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.base.BaseStateListActivity;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.CommonStatusView;
import me.jaldavan.widget.recyclerview.manager.FixGridLayoutManager;

public class EditLabelInfoActivity extends BaseStateListActivity {

    /**
     * Label type values as the launchers set them: 0 is sport, 1 is travel, 2 is food and 3 is
     * pet.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({0, 1, 2, 3})
    public @interface LABEL_TYPE {
    }

    private int labelType;

    private UserApi         labelApi;
    /**
     * One list backs the adapter, the span lookup, the cache write and submit; each load refills
     * it in place.
     */
    private List<SampleLabelBean> labels = new ArrayList<>();

    /**
     * Builds a new adapter only while the adapter field is still null.
     */
    protected SampleLabelAdapter createAdapter() {
        if (adapter != null) {
            return (SampleLabelAdapter) adapter;
        }
        return new SampleLabelAdapter(this, getRecyclerView(), labels);
    }

    @Override
    protected void initStatusView(CommonStatusView statusView) {
        statusView.setEmptyContent("暂无数据", null, R.drawable.ic_status_empty_gray);
        statusView.setErrorContent(getString(R.string.status_error), getString(R.string
                .status_error_subtitle), R.drawable.ic_status_error_gray);
        statusView.setNetworkErrorContent(getString(R.string.status_no_network), getString(R.string
                .status_no_network_subtitle), R.drawable.ic_status_error_gray);
    }

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        labelApi = new UserApi(activity);
        return super.shouldAbortCreate(savedInstanceState);
    }


    @Override
    protected int getLayoutId() {
        // A missing extra gives type 0 (sport); getCacheKey, the title, the fetch and the
        // selection marking all use this value.
        labelType = getIntent().getIntExtra("labelType", 0);
        return R.layout.activity_edit_label;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        int titleRes;
        // Any type other than 1, 2 or 3 gets the sport title.
        switch (labelType) {
            case 1:
                titleRes = R.string.user_edit_travel_title;
                break;
            case 2:
                titleRes = R.string.user_edit_food_title;
                break;
            case 3:
                titleRes = R.string.user_edit_pet_title;
                break;
            default:
                titleRes = R.string.user_edit_sport_title;
                break;
        }
        setTitle(titleRes);
        int padding = DensityUtils.dp(10);
        // 10dp of padding on every side of the grid.
        getRecyclerView().setPadding(padding, padding, padding, padding);
        getRecyclerView().setHasFixedSize(true);
        // 加载缓存
        loadCachedLabels();
    }

    /**
     * 加载缓存数据并标记已选标签
     */
    private void loadCachedLabels() {
        // Cached labels show at once and are marked against the user's current choices; the
        // adapter null check lets this run before any adapter exists.
        List<SampleLabelBean> cachedItems = CacheManager.getInstance().getList(getCacheKey(), SampleLabelBean.class);
        if (cachedItems != null) {
            this.labels.addAll(cachedItems);
            markSelectedLabels();
            if (adapter != null) {
                ((SampleLabelAdapter) adapter).notifyDataSetChanged();
            }
        }

        // With nothing cached, the loading state stays up until the server fetch finishes.
        if (labels.size() == 0) {
            getStatusView().showLoading();
        } else {
            getStatusView().showContent();
        }
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();
        refreshLabels();
    }

    /**
     * 判断是否刷新标签
     */
    private void refreshLabels() {
        // 3600000 ms is one hour. When the list is empty or the cache is older than that, refresh
        // is posted to the main thread after 100 ms; otherwise only pull-to-refresh is turned on.
        if (labels.size() <= 0 || CacheManager.getInstance().isExpired(getCacheKey(), 3600000)) {
            ThreadUtils.runOnMainThread(this::refresh, 100);
        } else {
            setRefreshEnabled(true);
        }
    }

    @Override
    protected HeaderFooterAdapter createListAdapter() {
        return createAdapter();
    }

    /**
     * Cache key, one per label type, e.g. "EditLabelInfoActivity2" for food.
     */
    public String getCacheKey() {
        return "EditLabelInfoActivity" + labelType;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        enterFromLeft();
    }

    @Override
    public void onRefresh() {
        fetchLabels();
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Three columns, with title items spanning the whole row: a title followed by five labels
        // takes one full row, then a row of three and a row of two.
        GridLayoutManager layoutManager = new FixGridLayoutManager(this, 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return labels.get(position).isTitle() ? 3 : 1;
            }
        });
        return layoutManager;
    }

    /**
     * 从服务端获取标签数据
     */
    private void fetchLabels() {
        ApiTask request = labelApi.getLabels(labelType);
        addRequest(request.startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult result) {
                super.onSuccess(result);
                // A response with no "labels" keeps the current list, but it is still re-marked,
                // redrawn and written back to the cache.
                ArrayList<SampleLabelBean> items = result.getParcelableList("labels");
                if (items != null) {
                    labels.clear();
                    labels.addAll(items);
                }
                // Fresh server items replace the old ones, so the selection has to be marked again
                // before the redraw.
                markSelectedLabels();
                ((SampleLabelAdapter) adapter).notifyDataSetChanged();
                finishRefresh(0, false);
                CacheManager.getInstance().putObject(getCacheKey(), labels);
            }

            @Override
            public void onFailure(ApiResult result, boolean handled) {
                super.onFailure(result, handled);
                finishRefresh(0, true);
            }

            @Override
            public void onFinish(ApiTask task) {
                super.onFinish(task);
                removeRequest(task);
            }
        }));
    }

    /**
     * 标记已选标签
     */
    private void markSelectedLabels() {
        // Every flag is cleared first, so a label the user no longer has does not stay selected
        // from an earlier pass. Labels are then matched to the user's list by name. With no
        // session user, or an empty list, nothing ends up selected; types outside 1 to 3 use the
        // sport list.
        List<HobbyBean> marked = null;
        User user = UserSession.getUser();
        if (user != null) {
            switch (labelType) {
                case 1:
                    marked = user.getMyTravelList();
                    break;
                case 2:
                    marked = user.getMyDeliciousFoodList();
                    break;
                case 3:
                    marked = user.getMyPetList();
                    break;
                case 0:
                default:
                    marked = user.getMySportList();
            }
        }
        for (SampleLabelBean label : labels) {
            label.setSelected(false);
        }
        if (marked != null && marked.size() > 0) {
            for (SampleLabelBean label : labels) {
                for (HobbyBean hobby : marked) {
                    if (label.getName().equals(hobby.getName())) {
                        label.setSelected(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Each launcher puts its own type: sport 0, food 2, travel 1 and pet 3.
     */
    public static void startSportLabels(BaseActivity activity) {
        Intent intent = new Intent(activity, EditLabelInfoActivity.class);
        intent.putExtra("labelType", 0);
        activity.startActivity(intent);
        activity.enterFromRight();
    }

    public static void startFoodLabels(BaseActivity activity) {
        Intent intent = new Intent(activity, EditLabelInfoActivity.class);
        intent.putExtra("labelType", 2);
        activity.startActivity(intent);
        activity.enterFromRight();
    }

    public static void startTravelLabels(BaseActivity activity) {
        Intent intent = new Intent(activity, EditLabelInfoActivity.class);
        intent.putExtra("labelType", 1);
        activity.startActivity(intent);
        activity.enterFromRight();
    }

    public static void startPetLabels(BaseActivity activity) {
        Intent intent = new Intent(activity, EditLabelInfoActivity.class);
        intent.putExtra("labelType", 3);
        activity.startActivity(intent);
        activity.enterFromRight();
    }


    /**
     * 提交用户标签
     */
    public void submit(View view) {
        // Only labels currently marked selected are sent, and the server gets the full set for
        // this type, not just the changes.
        List<SampleLabelBean> marked = new ArrayList<>();
        for (SampleLabelBean label : labels) {
            if (label.isSelected()) {
                marked.add(label);
            }
        }
        ApiTask request = labelApi.saveLabels(labelType, marked);
        addRequest(request.startWithListener(new DefaultTaskListener() {

            @Override
            public void onSuccess(ApiResult result) {
                super.onSuccess(result);
                // Closes the screen once the labels are saved.
                onBackPressed();
            }

            @Override
            public void onFailure(ApiResult result, boolean handled) {
                super.onFailure(result, handled);
            }

            @Override
            public void onFinish(ApiTask task) {
                super.onFinish(task);
                removeRequest(task);
            }
        }));
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }
}
