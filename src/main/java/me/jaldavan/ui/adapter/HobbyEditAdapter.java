/*
 * Shows hobbies for editing, with an optional "add" cell at position 0. The add cell appears only
 * when showAdd is true and there are fewer than maxCount hobbies. getItemCount, getItemViewType,
 * getHobby and bindCover each test that same condition and shift positions by one when it holds. A
 * tap on the add cell sends a null hobby to itemClickListener; a tap on a cover sends that hobby
 * and its list index. Unlike the load-more adapters, it overrides the plain RecyclerView methods
 * directly.
 */
package me.jaldavan.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.model.bean.HobbyBean;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;

public class HobbyEditAdapter extends BaseRecyclerAdapter {

    private final List<HobbyBean> hobbies;

    private final int itemWidth;

    private final int itemHeight;

    private final int maxCount;

    private final int placeholderRes;

    /**
     * When false, no add cell is shown and covers can show their selected state.
     */
    private boolean showAdd = true;

    public HobbyEditAdapter(Context context, @NonNull RecyclerView recyclerView,
                            @NonNull List<HobbyBean> hobbies,
                            float itemWidth, float itemHeight, int maxCount, boolean showAdd,
                            int placeholderRes) {
        super(context, recyclerView);
        
        this.showAdd = showAdd;

        this.hobbies = hobbies;

        this.itemWidth = (int) itemWidth;

        this.itemHeight = (int) itemHeight;

        this.maxCount = maxCount;

        this.placeholderRes = placeholderRes;
    }

    @Override
    public int getItemCount() {
        int size = hobbies.size();

        // For example, with maxCount 6 and showAdd true, 4 hobbies give 5 items. At 6 hobbies the
        // add cell disappears and the count is 6.
        if (showAdd && size < maxCount) {
            return size + 1;
        }

        return size;
    }

    @Override
    public int getItemViewType(int position) {
        int size = hobbies.size();
        if (showAdd && size < maxCount && position == 0) {
            //只有未达到可上传的最大个数，才显示"添加项"
            return 0;
        }
        return 1;
    }

    /**
     * position here is already the list index computed in bindCover. The temporary disable stops
     * repeated taps from firing twice.
     */
    private void onItemClick(int position, AdoreImageView cover, View view) {
        ViewUtils.disableClickTemporarily(view);

        if (itemClickListener != null) {
            itemClickListener.onClick(hobbies.get(position), cover, position);
        }
    }

    /**
     * A null hobby tells the listener this is the add cell. The position is read from the holder
     * at click time, not captured when bound.
     */
    private void onAddClick(RecyclerView.ViewHolder holder, View view) {
        if (itemClickListener != null) {
            itemClickListener.onClick(null, view, holder.getAdapterPosition());
        }
    }

    /**
     * With the add cell shown, position 0 gives null and position 3 gives hobbies.get(2).
     */
    private HobbyBean getHobby(int position) {
        int size = hobbies.size();

        if (showAdd && size < maxCount) {
            if (position == 0) {
                return null;
            }
            position--;
        }

        return hobbies.get(position);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The type is worked out again from the current data rather than taken from the holder.
        int itemViewType = getItemViewType(position);

        if (itemViewType == 0) {
            // The add cell has no data to show; only its click needs setting.
            holder.itemView.setOnClickListener(v -> onAddClick(holder, v));
            return;
        }

        final HobbyBean hobby = getHobby(position);

        // Only the add cell's position gives null, and it is handled above.
        if (hobby == null) {
            return;
        }

        HobbyHolder hobbyHolder = (HobbyHolder) holder;

        hobbyHolder.name.setText(hobby.getName());

        // The selected highlight shows only when the add cell is turned off.
        hobbyHolder.cover.setSelected(!showAdd && hobby.isSelected());

        bindCover(hobbyHolder.cover, hobby.getCoverUrl(), position);
    }

    /**
     * Applies the same shift as getHobby so the click listener receives the list index. For
     * example, with the add cell shown, position 1 becomes index 0.
     */
    private void bindCover(AdoreImageView coverView, String url, int position) {
        if (showAdd && hobbies.size() < maxCount) {
            position--;
        }

        if (!TextUtils.isEmpty(url)) {
            // The URL is resolved at the item's own size so the download matches the cell.
            ImageRequest imageRequest = new ImageRequest(url, itemWidth, itemHeight);
            coverView.setShowImageFrom(false);
            coverView.displayImage(imageRequest.resolveUrl());
        } else {
            coverView.displayResource(placeholderRes);
        }

        // Copied into a final local so the lambda can capture it.
        final int realPosition = position;
        coverView.setOnClickListener(view -> onItemClick(realPosition, coverView, view));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == 1) {
            View view = inflater.inflate(R.layout.item_hobby, parent, false);
            holder = new HobbyHolder(view, itemWidth, itemHeight, placeholderRes);
        } else {
            View view = inflater.inflate(R.layout.item_hobby_add, parent, false);
            holder = new AddHobbyHolder(view, itemWidth, itemHeight);
        }

        return holder;
    }

    /**
     * The cover is enlarged by 2dp of padding on every side, so the image itself keeps itemWidth ×
     * itemHeight inside the padding. At a density of 2, a width of 100px becomes 108px. The name
     * is kept to the image width. Images are capped and resized to the item size, drawn with 6dp
     * rounded corners, and show placeholderRes when loading fails.
     */
    private static class HobbyHolder extends RecyclerView.ViewHolder {

        final TextView name;
        final AdoreImageView cover;

        public HobbyHolder(View itemView, int width, int height,
                           int placeholderRes) {
            super(itemView);

            int padding = DensityUtils.dp2px(2.0F);

            name = (TextView) itemView.findViewById(R.id.tv_name);

            cover = (AdoreImageView) itemView.findViewById(R.id.iv_cover);
            ViewGroup.LayoutParams layoutParams = cover.getLayoutParams();
            layoutParams.width = width + padding * 2;
            layoutParams.height = height + padding * 2;
            cover.setLayoutParams(layoutParams);
            cover.setPadding(padding, padding, padding, padding);

            ViewGroup.LayoutParams textLayoutParams = name.getLayoutParams();
            textLayoutParams.width = width;
            name.setLayoutParams(textLayoutParams);

            cover.getOptions().setImageDisplayer(ImageLoader.fadeTransition)
                    .setImageShaper(new com.allaren.image.shaper.RoundRectImageShaper(DensityUtils.dp2px(6.0F)))
                    .setLoadingImage(ImageLoader.loadingPlaceholder)
                    .setCacheProcessedImageInDisk(true)
                    .setErrorImage(placeholderRes)
                    .setPauseDownloadImage(ImageLoader.loadingPlaceholder)
                    .setMaxSize(width, height)
                    .setThumbnailMode(true)
                    .setResize(width, height);
        }
    }

    /**
     * Takes the item width, and the item height minus 2dp.
     */
    private static class AddHobbyHolder extends RecyclerView.ViewHolder {
        public AddHobbyHolder(View itemView, int width, int height) {
            super(itemView);

            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height - DensityUtils.dp2px(2.0F);
            itemView.setLayoutParams(layoutParams);
        }
    }
}
