/*
 * Shows a grid of gifts with one selected cell; each cell displays the owned count or the price,
 * the name, a VIP badge and the icon. The selection starts at index 0 and moves to the first gift
 * that has purchase ids, both in the constructor and whenever selectGift cannot find the requested
 * gift. A tap notifies the item click listener first and then moves the selection, redrawing the
 * whole grid. colorMode and itemSize are fixed at construction and applied as each view holder is
 * created.
 */
package me.jaldavan.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allaren.image.state.ColorStateImage;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.model.bean.GiftBean;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;

public class GiftAdapter2 extends BaseRecyclerAdapter {

    private final List<GiftBean> gifts;
    private final int itemSize;
    private final int colorMode;
    /**
     * Index into gifts; getSelectedGift range-checks it and returns null when it is out of range.
     */
    private int selectedPosition = 0;

    public GiftAdapter2(Context context, @NonNull RecyclerView recyclerView, @NonNull List<GiftBean> gifts,
            float itemSize, int colorMode) {
        super(context, recyclerView);
        this.gifts = gifts;
        this.itemSize = (int) itemSize;
        this.colorMode = colorMode;

        selectFirstPurchased();
    }

    private void setSelectedPosition(int selectedPosition) {
        // Re-selecting the current cell skips the refresh; otherwise notifyDataSetChanged redraws
        // both the old and the new selected cell.
        if (selectedPosition != this.selectedPosition) {
            this.selectedPosition = selectedPosition;

            notifyDataSetChanged();
        }
    }

    private void onItemClick(int position, View v) {
        ViewUtils.disableClickTemporarily(v);

        if (itemClickListener != null) {
            // The listener runs before the selection changes, so calling getSelectedGift inside it
            // still returns the previous gift.
            itemClickListener.onClick(gifts.get(position), v, position);
        }

        setSelectedPosition(position);
    }

    private void loadImage(AdoreImageView imageView, String image) {
        imageView.setShowImageFrom(false);
        imageView.displayImage(image);
    }

    @Nullable
    public GiftBean getSelectedGift() {
        return gifts.size() > selectedPosition && selectedPosition >= 0 ? gifts.get(selectedPosition) : null;
    }

    /**
     * 根据礼物设置默认选中
     */
    public GiftAdapter2 selectGift(GiftBean giftBean, boolean notify) {
        // A null gift resets the selection; execution then reaches indexOf(null), which finds no
        // match unless the list holds a null entry, and the reset runs again.
        if (giftBean == null) {
            selectedPosition = 0;
            selectFirstPurchased();

            if (notify && gifts.size() > 0) {
                notifyItemChanged(0);
            }
        }

        int pos = gifts.indexOf(giftBean);
        if (pos >= 0) {
            selectedPosition = pos;

            if (notify) {
                notifyItemChanged(selectedPosition);
            }
        } else {
            selectedPosition = 0;
            selectFirstPurchased();

            if (notify && gifts.size() > 0) {
                notifyItemChanged(0);
            }
        }

        return this;
    }

    /**
     * 选中第一个已购礼物
     */
    protected int selectFirstPurchased() {
        // Scans in list order and stops at the first gift with a non-empty buy id list: for buy
        // ids that are empty, null, then two ids, index 2 is selected.
        for (int i = 0; i < gifts.size(); i++) {
            GiftBean gift = gifts.get(i);
            if (gift.getBuyIds() != null && gift.getBuyIds().size() > 0) {
                selectedPosition = i;
                return selectedPosition;
            }
        }

        // When no gift has been bought, 0 is returned and selectedPosition is left as it was.
        return 0;
    }


    @Override
    public int getItemCount() {
        return DensityUtils.sizeOf(gifts);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final GiftBean item = gifts.get(position);
        if (item == null) {
            return;
        }
        GiftViewHolder giftViewHolder = (GiftViewHolder) holder;

        // Set on every bind so a recycled cell drops the selected state of the position it showed
        // before.
        giftViewHolder.itemView.setSelected(selectedPosition == position);
        giftViewHolder.itemView.setOnClickListener(v -> onItemClick(position, v));

        // Gifts with purchase ids show how many are owned and hide the price; three ids, for
        // example, fill R.string.unit_use_gift with "3". Otherwise the count is hidden and the
        // price shows.
        int buyCount = DensityUtils.sizeOf(item.getBuyIds());
        
        if (buyCount > 0) {
            //隐藏价格
            giftViewHolder.countText.setText(context.getResources().getString(R.string.unit_use_gift, String.valueOf(buyCount)));
            
            giftViewHolder.countText.setVisibility(View.VISIBLE);
            giftViewHolder.priceText.setVisibility(View.INVISIBLE);
        } else {
            giftViewHolder.countText.setVisibility(View.INVISIBLE);
            giftViewHolder.priceText.setVisibility(View.VISIBLE);

            // A zero or negative price shows the free label instead of a formatted amount.
            if (item.getPrice() <= 0) { // 免费
                giftViewHolder.priceText.setText(R.string.str_free);

            } else {
                String priceStr = StringUtils.formatMoney(item.getPrice());
                giftViewHolder.priceText.setText(context.getString(R.string.str_price, priceStr));
            }
        }

        giftViewHolder.nameText.setText(item.getName());

        // Only a vip value of exactly 1 shows the badge; INVISIBLE keeps its space.
        if (item.getVip() == 1) giftViewHolder.vipIcon.setVisibility(View.VISIBLE);
        else giftViewHolder.vipIcon.setVisibility(View.INVISIBLE);

        loadImage(giftViewHolder.cover, item.getIconUrl());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GiftViewHolder(inflater.inflate(R.layout.item_gift, parent, false), itemSize, colorMode);
    }


    private static class GiftViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameText;
        private final TextView priceText;
        private final AdoreImageView cover;
        private final ImageView vipIcon;
        private final TextView countText;

        public GiftViewHolder(View itemView, int itemSize, int colorMode) {
            super(itemView);
            // find views
            nameText = (TextView) itemView.findViewById(R.id.tv_gift_name);
            priceText = (TextView) itemView.findViewById(R.id.tv_price);
            cover = (AdoreImageView) itemView.findViewById(R.id.iv_cover);
            vipIcon = (ImageView) itemView.findViewById(R.id.iv_gift_vip);
            countText = (TextView) itemView.findViewById(R.id.tv_gift_count);

            // set colors
            if (colorMode != 0) {
                nameText.setTextColor(0xFFFFFFFF);
                priceText.setTextColor(0xeaffffff);
            }

            ColorStateImage opetion = new ColorStateImage(0);
            // set sizes
            ViewGroup.LayoutParams params = cover.getLayoutParams();
            // The cover is a square 20dp smaller than the cell size: 240 less a dp2px(20) of 60
            // gives 180px.
            itemSize -= DensityUtils.dp2px(20);
            params.width = params.height = itemSize;
            cover.setLayoutParams(params);

            // set default image options
            cover.setOptionsByName(ImageShape.RECT);
            // One ColorStateImage built with 0 serves as the loading, error and empty image.
            cover.getOptions().setLoadingImage(opetion).setErrorImage(opetion).setEmptyImage(opetion);
            ViewUtils.setImageOptionsSize(cover, 120, 120);
        }
    }

}
