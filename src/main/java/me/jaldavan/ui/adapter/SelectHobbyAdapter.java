/*
 * Lists hobbies with a name, description and cover for the user to choose from, in a RecyclerView
 * whose load-more handling comes from the base class. A tap on a row is passed to
 * itemClickListener with the hobby and its position. The item size and placeholder are fixed at
 * construction and applied once, when each holder is created.
 */
package me.jaldavan.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.model.bean.HobbyBean;
import me.jaldavan.ui.adapter.base.LoadMoreAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;

public class SelectHobbyAdapter extends LoadMoreAdapter {

    private final List<HobbyBean> hobbies;

    private final int itemWidth;

    private final int itemHeight;

    private final int placeholderRes;

    public SelectHobbyAdapter(Context context, @NonNull RecyclerView recyclerView,
                              @NonNull List<HobbyBean> hobbies, int itemWidth, int itemHeight,
                              int placeholderRes) {
        super(context, recyclerView);

        this.hobbies = hobbies;

        this.itemWidth = itemWidth;

        this.itemHeight = itemHeight;

        this.placeholderRes = placeholderRes;
    }

    @Override
    public int getDataCount() {
        return DensityUtils.getSize(hobbies);
    }

    private void onItemClick(HobbyBean hobby, int position, View view) {
        if (itemClickListener != null) {
            // Taps are only disabled temporarily when a listener is actually set.
            ViewUtils.disableClickTemporarily(view);

            itemClickListener.onClick(hobby, view, position);
        }
    }

    private HobbyBean getHobby(int position) {
        // There is no header or extra cell, so adapter positions map straight to list indices.
        return hobbies.get(position);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_select_hobby, parent, false);
        return new SelectHobbyHolder(view, itemWidth, itemHeight, placeholderRes);
    }

    @Override
    protected void onBindDataViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final HobbyBean hobby = getHobby(position);

        // A null list entry skips binding, and the holder keeps whatever an earlier bind left in
        // it.
        if (hobby == null) {
            return;
        }

        SelectHobbyHolder hobbyHolder = (SelectHobbyHolder) holder;

        hobbyHolder.itemView.setOnClickListener(v -> onItemClick(hobby, position, v));

        hobbyHolder.name.setText(hobby.getName());
        hobbyHolder.describe.setText(hobby.getDescribe());

        // Only a null URL falls back to the placeholder; an empty string is still passed to
        // displayImage.
        if (hobby.getCoverUrl() != null) {
            hobbyHolder.cover.setShowImageFrom(false);
            hobbyHolder.cover.displayImage(hobby.getCoverUrl());
        } else {
            hobbyHolder.cover.displayResource(placeholderRes);
        }
    }

    private static class SelectHobbyHolder extends RecyclerView.ViewHolder {

        final TextView describe;
        final TextView name;
        final AdoreImageView cover;

        /**
         * The cover is sized to exactly width × height, and its images are capped and resized to
         * the same size in thumbnail mode. A failed load shows placeholderRes.
         */
        public SelectHobbyHolder(View itemView, int width, int height, int placeholderRes) {
            super(itemView);

            describe = (TextView) itemView.findViewById(R.id.tv_describe);
            name = (TextView) itemView.findViewById(R.id.tv_name);

            cover = (AdoreImageView) itemView.findViewById(R.id.iv_cover);
            ViewGroup.LayoutParams layoutParams = cover.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            cover.setLayoutParams(layoutParams);

            cover.getOptions().setLoadingImage(ImageLoader.loadingPlaceholder)
                    .setErrorImage(placeholderRes)
                    .setPauseDownloadImage(ImageLoader.loadingPlaceholder)
                    .setMaxSize(width, height)
                    .setThumbnailMode(true)
                    .setResize(width, height);
        }
    }
}
