/*
 * Shows regions in a RecyclerView. Entries with a name are clickable rows, and entries without one
 * are first-letter section headers; getItemViewType tells the two apart. Both kinds are built in
 * code as a LinearLayout wrapping one TextView. scrollTo finds a category by searching with a bean
 * built from it. Each bound view carries its first letter as content description and a 0/1 tag.
 */
package me.jaldavan.ui.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.model.bean.AbroadRegionalBean;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.widget.font.TextView;

public class AbroadRegionalAdapter extends BaseRecyclerAdapter {

    /**
     * Held by reference, not copied; changes to the caller's list reach the screen only after the
     * adapter is notified.
     */
    private final List<AbroadRegionalBean> regions;

    public AbroadRegionalAdapter(Context context, RecyclerView recyclerView,
                                 List<AbroadRegionalBean> regions) {
        super(context, recyclerView);

        this.regions = regions;
    }

    public void scrollTo(String category) {
        // indexOf depends on AbroadRegionalBean.equals matching a bean built only from the
        // category. When it returns -1 the scroll is skipped, but any running scroll is still
        // stopped.
        int position = regions.indexOf(new AbroadRegionalBean(category));

        recyclerView.stopScroll();

        if (position >= 0) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        }
    }

    private void onItemClicked(AbroadRegionalBean region, ItemViewHolder holder, View view) {
        if (itemClickListener != null) {
            itemClickListener.onClick(region, holder.itemView, holder.getAdapterPosition());
        }
    }

    @Override
    public int getItemCount() {
        return DensityUtils.sizeOf(regions);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a header with no name and type 1 a clickable region; onCreateViewHolder gives
        // each its own padding and background.
        return regions.get(position).getName() == null ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        AbroadRegionalBean region = regions.get(position);

        if (getItemViewType(position) == 1) {
            itemHolder.titleView.setText(region.getName());

            // The click passes the bound bean and the holder's adapter position, which is read at
            // click time.
            itemHolder.itemView.setOnClickListener(v -> onItemClicked(region, itemHolder, v));
        } else {
            itemHolder.titleView.setText(region.getFirstLetter());

            // Cleared so that a recycled view that used to be a region row does not keep its old
            // click listener.
            itemHolder.itemView.setOnClickListener(null);
        }

        // The tag is 0 only for a header that is not first and whose first letter differs from the
        // row above, and 1 otherwise. For example, header A, a region with letter A, then header B
        // give tags 1, 1, 0.
        itemHolder.itemView.setTag(position != 0 && getItemViewType(position) == 0
                && !TextUtils.equals(region.getFirstLetter(), regions.get(position - 1).getFirstLetter())
                ? 0
                : 1);
        itemHolder.itemView.setContentDescription(region.getFirstLetter());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder itemHolder;

        if (viewType == 1) {
            LinearLayout layout = new LinearLayout(context);
            TextView tv = new TextView(context);
            tv.setTextAppearance(context, R.style.font_black);
            tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(tv);
            layout.setBackgroundResource(R.drawable.btn_bg_white_light_gray);
            layout.setPadding(DensityUtils.dp2px(15f), DensityUtils.dp2px(10f), DensityUtils.dp2px(15f), DensityUtils.dp2px(10f));
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            itemHolder = new ItemViewHolder(layout);
        } else {
            LinearLayout layout = new LinearLayout(context);
            TextView tv = new TextView(context);
            tv.setTextAppearance(context, R.style.font_black);
            tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(tv);
            layout.setBackgroundColor(context.getResources().getColor(R.color.gray_line));
            layout.setPadding(DensityUtils.dp2px(15f), DensityUtils.dp2px(4f), DensityUtils.dp2px(15f), DensityUtils.dp2px(4f));
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            itemHolder = new ItemViewHolder(layout);
        }

        return itemHolder;
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;

        public ItemViewHolder(ViewGroup parent) {
            super(parent);

            // Depends on every layout built in onCreateViewHolder holding its TextView as child 0.
            titleView = (TextView) parent.getChildAt(0);
        }
    }
}
