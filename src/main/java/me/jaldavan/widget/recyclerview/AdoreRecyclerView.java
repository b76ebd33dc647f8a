package me.jaldavan.widget.recyclerview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import me.jaldavan.widget.refresh.SwipeRefreshLayout;

/**
 * The app's list view: a RecyclerView that can switch pull-to-refresh of the SwipeRefreshLayout
 * holding it and keeps whether its page may load more.
 */
public class AdoreRecyclerView extends RecyclerView {

    private boolean loadMoreEnabled = true;

    public AdoreRecyclerView(Context context) {
        super(context);
    }

    public AdoreRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AdoreRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRefreshEnabled(boolean enabled) {
        SwipeRefreshLayout.setEnabledAround(this, enabled);
    }

    public void setLoadMoreEnabled(boolean enabled) {
        this.loadMoreEnabled = enabled;
    }

    public boolean isLoadMoreEnabled() {
        return loadMoreEnabled;
    }
}
