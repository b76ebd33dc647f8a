/*
 * Shows received gifts as square icons with an "x" count caption, each sized to a width the caller
 * passes in. Each holder fixes the icon and caption width and the image options once when created,
 * so binding only sets the caption, the click listener and the icon URL. A tap passes the gift,
 * the view and the position to the base class's itemClickListener when one is set. A null entry in
 * the list is bound as an empty cell.
 */
package me.jaldavan.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Locale;

import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.model.bean.GiftBean;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;

/**
 * 个人中心礼物收到列表中的适配器
 */

public class GiftAdapter extends BaseRecyclerAdapter {

    private final List<GiftBean> gifts;
    /**
     * Truncated from the float argument, so 107.8 becomes 107. The same value sets both sides of
     * the icon and the caption width.
     */
    private final int itemWidth;

    public GiftAdapter(Context context, @NonNull RecyclerView recyclerView, @NonNull List<GiftBean> gifts, float itemWidth) {
        super(context, recyclerView);
        this.gifts = gifts;
        this.itemWidth = (int) itemWidth;
    }

    @Override
    public int getItemCount() {
        return DensityUtils.sizeOf(gifts);
    }

    @Override
    public long getItemId(int position) {
        // With no gifts, the base class's id is returned. Otherwise the gift's own id is used,
        // keeping ids tied to gifts rather than positions.
        if (getItemCount() == 0) {
            return super.getItemId(position);
        }

        return gifts.get(position).getId();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A null entry clears the holder, so a recycled view does not keep whatever it last
        // showed.
        final GiftBean giftBean = gifts.get(position);
        GiftViewHolder viewHolder = (GiftViewHolder) holder;
        if (giftBean == null) {
            viewHolder.itemView.setOnClickListener(null);
            viewHolder.title.setText("");
            viewHolder.cover.setImageDrawable(null);
            return;
        }
        // The position is captured at bind time, so the listener reports the position the item had
        // when it was last bound.
        viewHolder.itemView.setOnClickListener(v -> onItemClick(giftBean, position, v));
        // A received count of 3 shows as "x3". The digits follow the device's default locale.
        viewHolder.title.setText(String.format(Locale.getDefault(), "x%d", giftBean.getReceivedCount()));
        loadIcon(viewHolder.cover, giftBean.getIconUrl());
    }

    private void loadIcon(AdoreImageView iconView, String url) {
        iconView.setShowImageFrom(false);
        iconView.displayImage(url);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_center_gift, parent, false);
        return new GiftViewHolder(itemView, itemWidth);
    }

    private void onItemClick(GiftBean giftBean, int position, View view) {
        // The tapped view's clicks are paused through disableClickTemporarily before the listener
        // runs.
        ViewUtils.disableClickTemporarily(view);
        if (itemClickListener != null) {
            itemClickListener.onClick(giftBean, view, position);
        }
    }


    private static class GiftViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final AdoreImageView cover;

        public GiftViewHolder(View itemView, int itemWidth) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_title);
            cover = (AdoreImageView) itemView.findViewById(R.id.iv_cover);

            // The icon is forced to a square of itemWidth. The caption gets the same width and
            // keeps its height from the layout.
            ViewGroup.LayoutParams imgLp = cover.getLayoutParams();
            imgLp.width = itemWidth;
            imgLp.height = itemWidth;
            cover.setLayoutParams(imgLp);

            ViewGroup.LayoutParams lp = title.getLayoutParams();
            lp.width = itemWidth;
            title.setLayoutParams(lp);

            cover.setOptionsByName(ImageShape.RECT);
            // The same placeholder covers loading, error and paused downloads. Max size and resize
            // are both set to the square cell, so binding only needs a URL.
            cover.getOptions()
                    .setLoadingImage(ImageLoader.loadingPlaceholder)
                    .setErrorImage(ImageLoader.loadingPlaceholder)
                    .setPauseDownloadImage(ImageLoader.loadingPlaceholder)
                    .setMaxSize(itemWidth, itemWidth)
                    .setResize(itemWidth, itemWidth);
        }
    }
}
