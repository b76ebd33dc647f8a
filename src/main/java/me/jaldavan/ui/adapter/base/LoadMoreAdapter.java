/*
 * Adds a load-more footer to HeaderFooterAdapter and drives it through the states held in
 * loadState. The footer is inflated in the constructor. When the footer is bound or a holder of
 * type -1001 attaches, checkLoadMore starts a load once there are at least loadThreshold data
 * rows, switching to loading and calling OnLoadMoreListener.onLoadMore. The adapter stays in the
 * loading state until the caller reports the outcome through resetFooter, clearFooter,
 * showLoadMoreButton or showNoMoreData.
 */
package me.jaldavan.ui.adapter.base;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import me.jaldavan.R;
import me.jaldavan.util.Logger;
import me.jaldavan.util.helper.ErrorLogger;
import me.jaldavan.widget.font.TextView;

/**
 * footer 有四种状态：就绪(0)、加载中(1)、点击加载更多(2)、无更多数据(3)
 */
public abstract class LoadMoreAdapter extends HeaderFooterAdapter {
    private String loadingText = "加载中...";
    private String loadMoreText = "点击加载更多";
    private String noMoreText = "无更多数据";
    private TextView footerText;
    private View progressBar;
    private long lastLoadTime;
    private int loadState;
    /**
     * With fewer data rows than this (5 by default), the footer never starts a load by itself;
     * with 4 rows it stays in the ready state.
     */
    private int loadThreshold = 5;
    private OnLoadMoreListener loadMoreListener;

    public LoadMoreAdapter(Context context, RecyclerView recyclerView) {
        this(context, recyclerView, R.layout.footer_refresh);
    }

    public LoadMoreAdapter(Context context, RecyclerView recyclerView, @LayoutRes int loadMoreLayout) {
        super(context, recyclerView);
        inflateFooter(context, recyclerView, loadMoreLayout);
    }

    /**
     * Hook for subclasses: the click-to-load state is re-triggered automatically only when this
     * returns true.
     */
    protected boolean canLoadMore() {
        return false;
    }

    protected void inflateFooter(Context context, RecyclerView recyclerView,
                                 @LayoutRes int layout) {
        View view = inflater.inflate(layout, recyclerView, false);
        footerText = (TextView) view.findViewById(R.id.tv_title);
        progressBar = view.findViewById(R.id.pb_loading);
        // A layout without tv_title is reported and is never passed to setFooterView, and it gets
        // no click listener.
        if (footerText == null) {
            ErrorLogger.reportMessage("自定义LoadingView必须提供tv_title的TextView");
            return;
        }
        setFooterView(view);
        view.setOnClickListener((v) -> onFooterClicked(v));
    }

    public void setLoadingText(String loadingText) {
        this.loadingText = loadingText;
    }

    /**
     * footer 绑定时检查是否需要加载更多
     */
    @Override
    void onBindFooterView() {
        Logger.debug("testGetMore checkLoad from bindView");
        checkLoadMore();
    }

    private void onFooterClicked(View footerView) {
        // Taps only act in the click-to-load state, and a tap starts loading regardless of
        // loadThreshold or canLoadMore.
        if (loadState == 2) {
            showLoading();
        }
    }

    private void checkLoadMore() {
        if (getDataCount() < loadThreshold)
            return;

        // The ready state always loads, while the click-to-load state loads only if canLoadMore
        // agrees. The loading and no-more states block this, so repeated bind and attach calls
        // start only one load.
        if (loadState == 0 || (loadState == 2 && canLoadMore())) {
            if (footerView != null) {
                loadState = 1;
                lastLoadTime = System.currentTimeMillis();
                showLoading();
            }
        }
    }

    private void showLoading() {
        loadState = 1;
        footerText.setText(loadingText);
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        if (loadMoreListener != null)
            loadMoreListener.onLoadMore();
    }

    @Override
    public int getDataItemViewType(int position) {
        return super.getDataItemViewType(position);
    }

    /**
     * 显示无更多数据提示
     *
     * @param text 提示文本，为 null 时使用默认文本
     */
    public void showNoMoreData(@Nullable String text) {
        if (footerView == null) return;
        loadState = 3;
        footerText.setText(text == null ? noMoreText : text);
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    /**
     * 重置上拉加载更多 footer 为就绪状态，已是无更多数据状态时不处理
     */
    public void resetFooter() {
        if (footerView == null) return;
        // The no-more state survives this reset; clearFooter is the way out of it.
        if (loadState == 3) return;
        loadState = 0;
        footerText.setText("");
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    /**
     * 清除 footer 显示并设置为就绪状态
     */
    public void clearFooter() {
        if (footerView == null) return;
        loadState = 0;
        footerText.setText("");
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    public void showNoMore() {
        showNoMoreData(noMoreText);
    }

    @Override
    public int getFooterPosition() {
        // The footer is the last row, so animateItem never animates it.
        return getItemCount() - 1;
    }

    /**
     * 显示加载更多按钮
     */
    public void showLoadMoreButton() {
        if (footerView == null) return;
        loadState = 2;
        footerText.setText(loadMoreText);
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Holders of view type -1001 also trigger the check on attach, not just on bind, since
        // RecyclerView can reattach a bound view without rebinding it.
        if (holder != null && holder.getItemViewType() == -1001) {
            Logger.debug("testGetMore checkLoad from attached");
            checkLoadMore();
        }
    }
}
