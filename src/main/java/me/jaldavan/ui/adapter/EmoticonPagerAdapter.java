/*
 * Supplies the pages of an emoticon panel, one page per category, and each page is a RecyclerView
 * grid. createItemView builds a bare RecyclerView and lets PageViewHolder apply its padding and
 * tag. bindItemView then attaches a fresh EmoticonAdapter and a grid layout manager sized by the
 * category's column count. Taps and long presses inside a page pass from EmoticonAdapter through
 * its BaseRecyclerAdapter listeners to the single OnEmoticonClickListener set on this adapter.
 */
package me.jaldavan.ui.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.ui.adapter.base.ViewPagerItemAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.Logger;
import me.jaldavan.widget.emoticon.model.EmoticonBean;
import me.jaldavan.widget.emoticon.model.EmoticonCategoryBean;
import me.jaldavan.widget.recyclerview.manager.FixGridLayoutManager;

/**
 * 表情视图适配器
 */
public class EmoticonPagerAdapter extends ViewPagerItemAdapter {

    private final List<EmoticonCategoryBean> categories;
    private Context hostContext;

    private OnEmoticonClickListener emoticonClickListener;
    /**
     * Passed unchanged to EmoticonAdapter as its totalHeight, so it sets the row height of each
     * page rather than a column count.
     */
    private int columnsHint;

    public EmoticonPagerAdapter(Context context, ViewPager viewPager, List<EmoticonCategoryBean> categories, int columnsHint) {
        super(viewPager);

        this.categories = categories;
        this.hostContext = context;
        this.columnsHint = columnsHint;
    }

    @Override
    protected int getItemType(int position) {
        return super.getItemType(position);
    }

    @Override
    protected View createItemView(ViewGroup container, int position) {
        RecyclerView recyclerView = new RecyclerView(hostContext);
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .MATCH_PARENT));
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        PageViewHolder viewHolder = new PageViewHolder(recyclerView);

        return viewHolder.recyclerView;
    }

    @Override
    protected void bindItemView(View itemView, int position) {
        // Each page view's id becomes its position, so pages bound by this adapter never share an
        // id.
        itemView.setId(position);

        final RecyclerView recyclerView = (RecyclerView) itemView;

        // A new EmoticonAdapter is built on every bind, so cell sizes and data follow the category
        // at this position.
        EmoticonAdapter emoticonAdapter = new EmoticonAdapter(recyclerView, hostContext,
                categories.get(position), columnsHint);
        recyclerView.setAdapter(emoticonAdapter);
        recyclerView.setLayoutManager(new FixGridLayoutManager(hostContext, categories.get(position).getColumn()));

        emoticonAdapter.setItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onClick(Object item, View itemView, int position) {
                // The outer listener field is read at tap time, so setOnItemClickListener may be
                // called after pages are bound; null items are ignored.
                if (emoticonClickListener != null && item != null) {
                    EmoticonBean emoticon = (EmoticonBean) item;
                    emoticonClickListener.onEmoticonClick(emoticon);
                }
            }
        });

        emoticonAdapter.setItemLongClickListener(new BaseRecyclerAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(Object item, View itemView, int position) {
                if (emoticonClickListener != null && item != null) {
                    EmoticonBean emoticon = (EmoticonBean) item;
                    // The host's answer decides whether the long press is consumed; with no host
                    // listener it is not.
                    return emoticonClickListener.onEmoticonLongClick(emoticon, itemView, position);
                }
                return false;
            }
        });
    }

    private static class PageViewHolder {
        RecyclerView recyclerView;

        public PageViewHolder(View itemView) {
            recyclerView = (RecyclerView) itemView;
            // Three dp of padding on the top and sides and none at the bottom; with clipToPadding
            // off, cells scroll through the padded area.
            int padding = DensityUtils.dp2px(3);
            recyclerView.setPadding(padding, padding, padding, 0);
            recyclerView.setClipToPadding(false);
            itemView.setTag(this);
        }
    }

    /**
     * 设置表情点击事件
     */
    public void setOnItemClickListener(OnEmoticonClickListener listener) {
        this.emoticonClickListener = listener;
    }

    @Override
    protected void onItemDeselected(View viewToDeselect, int position) {
    }

    @Override
    protected void onItemDetached(View itemView, int position) {
        Logger.log("message onUnBindView" + position);
    }

    @Override
    public int getCount() {
        // A null category list yields no pages.
        return categories == null ? 0 : categories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return super.getPageTitle(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are matched by identity: a view belongs to a key only when both are the same
        // object.
        return view == object;
    }

    /**
     * 表情点击监听
     */
    public interface OnEmoticonClickListener {
        void onEmoticonClick(EmoticonBean emoticon);

        boolean onEmoticonLongClick(EmoticonBean emoticon, View itemView, int position);
    }
}
