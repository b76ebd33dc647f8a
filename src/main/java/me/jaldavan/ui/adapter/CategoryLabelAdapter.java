/*
 * Shows category cards, each a bold label over a rounded-corner image, and opens that category's
 * user list when a card is tapped. The header/footer base adapter calls getDataCount,
 * getDataItemId, onCreateDataViewHolder and onBindDataViewHolder. Each LabelViewHolder fixes its
 * card's pixel size in its constructor, and loadImage later reads that size back from the layout
 * params to size the image request and the shape. Loading and error placeholders are only set when
 * a card is bound while the list is not scrolling.
 */
package me.jaldavan.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.util.List;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.model.bean.discover.CarefullyCategoryBean;
import me.jaldavan.ui.activity.CarefullyUserListActivitiy;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.image.AdoreImageView;

/**
 * 精选标签分类中的适配器
 */

public class CategoryLabelAdapter extends HeaderFooterAdapter {

    /**
     * Held by reference, so changes the caller makes to this list appear here once the adapter is
     * notified.
     */
    private final List<CarefullyCategoryBean> categories;

    public CategoryLabelAdapter(@NonNull RecyclerView recyclerView, Context context, @NonNull List<CarefullyCategoryBean> categories) {
        super(context, recyclerView);
        this.categories = categories;
    }

    @Override
    public int getDataCount() {
        return categories.size();
    }

    @Override
    public long getDataItemId(int position) {
        // An object id of 0 counts as missing, and the base class's id for the position is used
        // instead. Any other value is returned as is, so the item keeps its id when it moves.
        long itemId = categories.get(position).getObjectId();
        return itemId == 0 ? super.getItemId(position) : itemId;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_category_label, parent, false);
        return new LabelViewHolder(view);
    }

    @Override
    protected void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
        LabelViewHolder viewHolder = (LabelViewHolder) holder;
        final CarefullyCategoryBean categoryBean = categories.get(position);
        viewHolder.label.setText(categoryBean.getName());
        loadImage(viewHolder, categoryBean.getImgUrl(), position);
        // The lambda captures this position's bean, so rebinding a recycled holder replaces the
        // listener with one for the new item.
        viewHolder.itemView.setOnClickListener(v -> openCategory(categoryBean, v));
    }

    private void openCategory(CarefullyCategoryBean categoryBean, View v) {
        ViewUtils.disableClickTemporarily(v);
        // The cast requires the adapter's context to be a BaseActivity. Any other context throws
        // ClassCastException on tap.
        CarefullyUserListActivitiy.start((BaseActivity) context, categoryBean);
    }

    private void loadImage(LabelViewHolder holder, String imgUrl, int position) {
        AdoreImageView imageView = holder.photo;
        // These are real pixel sizes because the LabelViewHolder constructor replaced the layout
        // params. The request, the maximum decode size and the round-rect shape all use the same
        // width and height.
        int width = holder.itemView.getLayoutParams().width;
        int height = holder.itemView.getLayoutParams().height;

        ImageRequest request = new ImageRequest(imgUrl, width, height);
        imageView.setOptionsByName(ImageShape.ROUND_RECT);
        imageView.getOptions()
                .setMaxSize(width, height)
                .setShapeSize(width, height)
                .setThumbnailMode(true);

        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            // 仅在列表静止时设置状态占位图
            imageView.getOptions()
                    .setLoadingImage(ImageLoader.loadingPlaceholder)
                    .setErrorImage(ImageLoader.loadingPlaceholder);
        }
        imageView.setShowImageFrom(false);
        imageView.displayImage(request.resolveUrl());
    }

    /**
     * Each holder sizes its own card once, so binding never recomputes the layout.
     */
    public class LabelViewHolder extends RecyclerView.ViewHolder {
        private final TextView label;
        private final AdoreImageView photo;

        public LabelViewHolder(View itemView) {
            super(itemView);

            label = (TextView) itemView.findViewById(R.id.tv_label);
            // The custom bold font is applied once per holder, not on every bind.
            label.setTypeface(ViewUtils.getCustomFont(App.appContext), Typeface.BOLD);
            photo = (AdoreImageView) itemView.findViewById(R.id.iv_photo);

            // The card is the screen width minus 12dp wide and 0.482 of that high. For example, a
            // 1080px screen where dp2px(12) gives 36 yields 1044 by (int)(1044 * 0.482) = 503.
            int itemWidth = ViewUtils.getScreenWidthDefault() - DensityUtils.dp2px(12.0f);
            itemView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, (int) (itemWidth * 0.482f)));
        }
    }
}
