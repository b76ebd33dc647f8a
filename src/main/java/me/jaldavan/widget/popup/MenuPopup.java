/*
 * Shows a list of text items in a popup that opens below its anchor and uses centered animations.
 * A RecyclerView, laid out vertically or horizontally with dividers matching that orientation, is
 * wrapped in a ShapedLayout for rounded corners and handed to QMUIPopup.setContent. setItems and
 * setItemTextColor change the shared data and refresh the adapter. Tapping an item notifies the
 * general listener, then any listener stored under its text, and then dismisses the popup.
 */
package me.jaldavan.widget.popup;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ArrayRes;
import android.support.annotation.ColorInt;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.jaldavan.R;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.dialog.ItemClickListener;
import me.jaldavan.widget.layout.ShapedLayout;
import me.jaldavan.widget.recyclerview.decoration.ItemDecorationBuilder;
import me.jaldavan.widget.recyclerview.decoration.divider.DividerBuilder;
import me.jaldavan.widget.recyclerview.manager.FixLinearLayoutManager;

/**
 * 菜单弹出框
 */

public class MenuPopup extends QMUIPopup {
    
    /**
     * item的点击监听器
     */
    private ItemClickListener onItemClickListener;
    /**
     * Adapter 的相关数据
     */
    private MenuAdapter adapter;
    /**
     * Titles in adapter order; setItems replaces the whole list.
     */
    private final List<String> items = new ArrayList<>();
    /**
     * Listeners keyed by item text, so items with equal text share one entry.
     */
    private Map<String, ItemClickListener> itemListeners = new HashMap<>();
    private int itemTextSize;
    /**
     * Per-position colors. Color.WHITE means no color was chosen, and such positions render in
     * gray 0xFF999999, as do positions past the array's end.
     */
    private int[] itemTextColors;
    
    private FixLinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    
    public MenuPopup(Context context, int orientation) {
        // Direction 1 places the popup below the anchor, and QMUIPopup flips it when space runs
        // out. Mode 3 picks the centered animation styles.
        super(context, 1);
        //设置 anim mode (居中)
        setAnimationMode(3);
        //recycler view
        recyclerView = new RecyclerView(this.context);
        // Must be assigned before createItemDecoration runs, because that method reads its
        // orientation.
        layoutManager = new FixLinearLayoutManager(this.context, orientation, false);
        
        FrameLayout.LayoutParams layoutParams
                = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        
        recyclerView.setLayoutParams(layoutParams);
        recyclerView.setVerticalScrollBarEnabled(false);//垂直的scrollbar不显示
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        
        //设置Adapter
        adapter = new MenuAdapter();
        
        //按照横竖方向添加不同的item 分隔线
        recyclerView.addItemDecoration(createItemDecoration());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        
        recyclerView.setAdapter(adapter);
        
        // Rounded at the 5dp radius from getDefaultMargin. The radius takes effect when this
        // layout first gets a nonzero size.
        ShapedLayout shapedLayout =
                new ShapedLayout(this.context);
        
        shapedLayout.addView(recyclerView);
        shapedLayout.setRadius(getDefaultMargin(this.context));
        
        //设置内容
        setContent(shapedLayout);
        
    }
    
    
    protected RecyclerView.ItemDecoration createItemDecoration() {
        //根据横竖方向,去设置不同的分隔线的样式
        if (layoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL) {//横向的
            return new ItemDecorationBuilder
                    .Builder(context)
                    .color(context.getResources().getColor(R.color.gray_line))
                    .size(DensityUtils.dpToPx(0.5f))
                    .margin(DensityUtils.dpToPx(5f), DensityUtils.dpToPx(5f))
                    .build();
            
        } else { //垂直的
            return new DividerBuilder(context)
                    .color(context.getResources().getColor(R.color.gray_line))
                    .margin(DensityUtils.dpToPx(5f), DensityUtils.dpToPx(5f))
                    .size(DensityUtils.dpToPx(0.5f))
                    .build();
        }
        
    }
    
    /**
     * 设置资源数据
     */
    public MenuPopup setItems(@ArrayRes int textArrayId) {
        setItems(context.getResources().getStringArray(textArrayId));
        return this;
    }
    
    /**
     * 按需设置text的颜色
     */
    public MenuPopup setItemTextColor(int position, @ColorInt int colorInt) {
        // position must be 0 or more. The array grows to position + 1, padding new slots with
        // WHITE and keeping earlier colors. For example, setItemTextColor(2, red) with no array
        // yet gives [WHITE, WHITE, red], so items 0 and 1 stay gray.
        if (itemTextColors == null) {
            itemTextColors = new int[position + 1];
            Arrays.fill(itemTextColors, Color.WHITE);
        } else if (itemTextColors.length <= position) {
            int[] colors = new int[position + 1];
            Arrays.fill(colors, Color.WHITE);
            System.arraycopy(itemTextColors, 0, colors, 0, itemTextColors.length);
            itemTextColors = colors;
        }
        itemTextColors[position] = colorInt;
        if (adapter != null)
            adapter.notifyDataSetChanged();
        return this;
        
    }
    
    /**
     * BasePopup dismiss隐藏的时候的回调
     */
    public MenuPopup withOnDismissListener(PopupWindow.OnDismissListener dismissListener) {
        // Routes to BasePopup's setter; the cast holds only if that setter returns this popup.
        return (MenuPopup) super.setOnDismissListener(dismissListener);
    }
    
    /**
     * item 点击回调
     */
    public MenuPopup setOnItemClickListener(ItemClickListener clickListener) {
        this.onItemClickListener = clickListener;
        return this;
    }
    
    /**
     * Copies the titles into the list, so later writes to the passed array are not seen.
     */
    public MenuPopup setItems(String... titles) {
        items.clear();
        items.addAll(Arrays.asList(titles));
        if (adapter != null)
            adapter.notifyDataSetChanged();
        return this;
    }
    
    @Override
    protected boolean isFocusable() {
        return true;
    }
    
    @Override
    public BasePopup setOnDismissListener(PopupWindow.OnDismissListener listener) {
        // Both setter names end in the same BasePopup call through withOnDismissListener.
        return withOnDismissListener(listener);
    }
    
    /**
     * Adapter holder
     */
    private class MenuAdapter extends RecyclerView.Adapter {
        
        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createMenuViewHolder(parent, viewType);
        }
        
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindMenuItem((MenuViewHolder) holder, position);
        }
        
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            bindMenuItemWithPayloads((MenuViewHolder) holder, position, payloads);
        }
        
        @Override
        public int getItemCount() {
            return items.size();
        }
        
        /**
         * Both listeners receive the position captured at bind time, and the popup is dismissed
         * only after they return.
         */
        private void onItemSelected(int position, String text, View view) {
            //两种方式!!!!
            if (onItemClickListener != null)
                onItemClickListener.onItemClick(position);
            
            ItemClickListener itemClickListener = itemListeners.get(text);
            if (itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
            dismiss();
        }
        
        public MenuViewHolder createMenuViewHolder(ViewGroup parent, int viewType) {
            return new MenuViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.popup_menu_list_item, parent, false));
        }
        
        public void bindMenuItem(MenuViewHolder holder, final int position) {
            
            //初始化这个holder.itemView
            if (((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation() == LinearLayoutManager.HORIZONTAL) {
                // Horizontal rows wrap their text, while vertical rows fill the width so the whole
                // row is a touch target.
                ViewUtils.setViewSize(holder.itemView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                ViewUtils.setViewSize(holder.itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            
            // A size of 0 or less keeps the size from the item layout; otherwise
            // TextView.setTextSize reads the value as sp.
            if (itemTextSize > 0)
                holder.titleView.setTextSize(itemTextSize);
            
            final String text = items.get(position);
            holder.titleView.setText(text);
            
            // Because WHITE marks an unset color, an item cannot be shown in pure white.
            if (itemTextColors == null ||
                    itemTextColors.length <= position ||
                    itemTextColors[position] == Color.WHITE) {
                holder.titleView.setTextColor(0xFF999999);
            } else {
                holder.titleView.setTextColor(itemTextColors[position]);
            }
            holder.titleView.setClickable(false);//避免textView消费点击事件
            
            // The lambda captures the bind-time position and text, and a rebind replaces it.
            holder.itemView.setOnClickListener(view -> onItemSelected(position, text, view));
        }
        
        public void bindMenuItemWithPayloads(MenuViewHolder holder, int position, List<Object> payloads) {
            // The base implementation calls onBindViewHolder(holder, position), so payloads are
            // ignored and the item is fully rebound through bindMenuItem.
            super.onBindViewHolder(holder, position, payloads);
        }
        
    }
    
    private static class MenuViewHolder extends RecyclerView.ViewHolder {
        
        private TextView titleView;
        
        public MenuViewHolder(View itemView) {
            super(itemView);
            // The item layout popup_menu_list_item must contain a TextView with id tv_text.
            titleView = itemView.findViewById(R.id.tv_text);
        }
        
    }
    
    
}
