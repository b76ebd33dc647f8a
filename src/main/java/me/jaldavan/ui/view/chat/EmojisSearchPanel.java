/*
 * Shows GIF search results in a horizontal strip that is built in code. setData refills the items
 * list that the EmoticonGifAdapter holds by reference, shows or hides the panel and notifies the
 * adapter. Taps go from the adapter's onClick to onItemClicked and then to the panel's
 * OnItemClickListener, which receives the panel and the tapped bean. When the view detaches, a
 * running gifPlayer task is cancelled.
 */
package me.jaldavan.ui.view.chat;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.app.AppFlags;
import me.jaldavan.model.bean.third.biaioqing.ThirdGifBean;
import me.jaldavan.ui.adapter.EmoticonGifAdapter;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.ui.view.base.InflatingLinearLayout;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.recyclerview.decoration.ItemDecorationBuilder;
import me.jaldavan.widget.recyclerview.manager.FixLinearLayoutManager;

/**
 * 搜索表情
 */
public class EmojisSearchPanel extends InflatingLinearLayout implements BaseRecyclerAdapter.OnItemClickListener {

    /**
     * The adapter reads this exact list, so it must be changed in place and followed by a notify
     * call, never replaced.
     */
    private final List<ThirdGifBean> items = new ArrayList<>();

    private RecyclerView recyclerView;
    private final EmoticonGifAdapter adapter;

    private ApiTask gifPlayer;
    private LruCache<String, List<ThirdGifBean>> gifCache = new LruCache<>(20);

    private OnItemClickListener listener;

    public EmojisSearchPanel(@NonNull Context context) {
        this(context, null);
    }

    public EmojisSearchPanel(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmojisSearchPanel(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // getLayoutId returns 0, so the recycler view is created here instead of being inflated.
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        int padding = DensityUtils.dp(10);
        recyclerView.setPadding(padding, padding, padding, padding);
        // With clipping off, items scroll through the padded edges instead of being cut at the
        // padding line.
        recyclerView.setClipToPadding(false);
        recyclerView.setId(R.id.recycler_view);
        addView(recyclerView);

        RecyclerView.LayoutManager lm = new FixLinearLayoutManager(getContext(), LinearLayout.HORIZONTAL, false);
        recyclerView.setLayoutManager(lm);

        RecyclerView.ItemDecoration itemDecoration = new ItemDecorationBuilder.Builder(context)
            .setOrientation(0)
            .setSpacing(DensityUtils.dp(6))
            .build();
        recyclerView.addItemDecoration(itemDecoration);

        // Fits 5.5 items across the screen so that half an item shows at the edge. On a 1080 px
        // screen at 3x density: (1080 - 18*6 - 30*2) / 5.5 = 912 / 5.5 ≈ 165.8, cast down to 165
        // px.
        double itemWidth = (ViewUtils.getScreenWidthDefault() - DensityUtils.dp(6) * 6 - padding * 2) / 5.5;
        adapter = new EmoticonGifAdapter(context, recyclerView, items, (int) itemWidth);
        // Whether the adapter uses stable ids depends on an app flag.
        adapter.setHasStableIds(AppFlags.isFlagThree());

        recyclerView.setAdapter(adapter);

        // The panel starts hidden and only appears once setData receives a non-empty list.
        setVisibility(View.GONE);
    }

    public EmojisSearchPanel setListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public void onItemClicked(ThirdGifBean item, View view, int position) {
        if (listener != null) {
            listener.onItemClick(this, item);
        }
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    public void onClick(Object item, View view, int position) {
        // The cast holds because the adapter is only given ThirdGifBean items.
        onItemClicked((ThirdGifBean) item, view, position);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The task is cancelled only while it is still running.
        if (gifPlayer != null && gifPlayer.isRunning()) {
            gifPlayer.cancelTask();
        }
    }

    public void setData(List<ThirdGifBean> list) {
        items.clear();
        // A null list clears the strip, hides the panel and scrolls back to the start. An empty
        // list also hides the panel but keeps the scroll position.
        if (list == null) {
            setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(0);
            return;
        }
        items.addAll(list);
        if (items.size() > 0) {
            setVisibility(View.VISIBLE);
            // The click listener is set again on each non-empty load, which only replaces it with
            // the same panel.
            adapter.setItemClickListener(this);
        } else {
            setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(EmojisSearchPanel panel, ThirdGifBean bean);
    }
}
