/*
 * Shows album image paths as fixed square cells, optionally led by an add cell at adapter position
 * 0. While the add cell is enabled, each data index is the adapter position minus one; toDataIndex
 * applies this offset for binding, item ids and click positions. Image cells pick their loading
 * image by scroll state. Clicks on either kind go to the shared itemClickListener, with a null
 * item for the add cell.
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
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.image.AdoreImageView;

public class AlbumAdapter extends BaseRecyclerAdapter {

    private final List<String> albumPaths;
    private final int imageSize;
    /**
     * The initial true is always overwritten by the constructor; isAddEnabled also needs fewer
     * than 15 paths.
     */
    private boolean showAddButton = true;

    public AlbumAdapter(@NonNull RecyclerView recyclerView, Context context, @NonNull List<String> data,
                        int imageSize, boolean showAddButton) {
        super(context, recyclerView);

        this.showAddButton = showAddButton;
        this.albumPaths = data;
        this.imageSize = imageSize;
    }

    private String getPathAt(int position) {
        int i = toDataIndex(position);
        // For the add cell the index is -1, so "error" is returned instead of reading the list.
        return i >= 0 ? albumPaths.get(i) : "error";
    }

    private void onAddClicked(RecyclerView.ViewHolder holder, View view) {
        if (itemClickListener != null) {
            // Reports a null item together with the add cell's adapter position.
            itemClickListener.onClick(null, view, holder.getAdapterPosition());
        }
    }

    private void bindImage(ImageViewHolder holder, String path) {
        AdoreImageView view = holder.image;

        ImageRequest request = new ImageRequest(path, imageSize, imageSize);

        view.setShowImageFrom(false);
        com.allaren.image.request.DisplayOptions options;
        com.allaren.image.state.StateImage loading;
        // An idle list gets loadingIndicator and a scrolling one gets loadingPlaceholder, so
        // during a fling recycled cells show the placeholder. The same image is also set for
        // errors.
        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            options = view.getOptions().setLoadingImage(ImageLoader.loadingIndicator);
            loading = ImageLoader.loadingIndicator;
        } else {
            options = view.getOptions().setLoadingImage(ImageLoader.loadingPlaceholder);
            loading = ImageLoader.loadingPlaceholder;
        }
        options.setErrorImage(loading);
        view.displayImage(request.resolveUrl());

        view.setOnClickListener(v -> onImageClicked(holder, path, view, v));
        view.setVisibility(View.VISIBLE);
    }

    private void onImageClicked(ImageViewHolder holder, String path, AdoreImageView view, View v) {
        ViewUtils.disableClickTemporarily(v);
        if (itemClickListener != null) {
            // Passes the data index, not the adapter position; with the add cell shown, the second
            // cell reports 0.
            itemClickListener.onClick(path, view, getDataPosition(holder));
        }
    }

    private int toDataIndex(int i) {
        return isAddEnabled() ? i - 1 : i;
    }

    public int getDataPosition(RecyclerView.ViewHolder holder) {
        return toDataIndex(holder.getAdapterPosition());
    }

    public boolean isAddEnabled() {
        int count = albumPaths.size();
        // With 15 or more paths the add cell goes away even if showAddButton is true, and the
        // count and every index shift by one as that threshold is crossed.
        return showAddButton && count < 15;
    }

    @Override
    public int getItemCount() {
        return isAddEnabled() ? albumPaths.size() + 1 : albumPaths.size();
    }

    @Override
    public long getItemId(int position) {
        // Without stable ids the default id is used. Otherwise the add cell always gets id 1 and
        // an image cell gets the hash of its path.
        if (!hasStableIds()) {
            return super.getItemId(position);
        }

        if (getItemViewType(position) == 0) {
            return 1;
        }

        long hash = getPathAt(position).hashCode();
        // A zero hash falls back to the position, so a path hashing to 0 at position 3 gets id 3.
        return hash == 0 ? position : hash;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            holder.itemView.setOnClickListener(v -> onAddClicked(holder, v));
            return;
        }

        String path = getPathAt(position);
        bindImage((ImageViewHolder) holder, path);
    }

    @Override
    public int getItemViewType(int position) {
        if (isAddEnabled() && position == 0) {
            return 0;
        }

        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType 1 inflates an image cell and any other value the add cell; both are resized to
        // imageSize by imageSize.
        return viewType == 1
                ? new ImageViewHolder(inflater.inflate(R.layout.item_album, parent, false), imageSize)
                : new AddViewHolder(inflater.inflate(R.layout.item_album_add, parent, false), imageSize);
    }

    private class AddViewHolder extends RecyclerView.ViewHolder {

        public AddViewHolder(View itemView, int imageSize) {
            super(itemView);

            ViewGroup.LayoutParams lps = itemView.getLayoutParams();
            lps.height = imageSize;
            lps.width = imageSize;

            itemView.setLayoutParams(lps);
        }
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {

        final AdoreImageView image;

        public ImageViewHolder(View itemView, int imageSize) {
            super(itemView);

            // The root of item_album must itself be the AdoreImageView, since it is cast directly.
            image = (AdoreImageView) itemView;

            ViewGroup.LayoutParams lps = image.getLayoutParams();
            lps.height = imageSize;
            lps.width = imageSize;

            image.setLayoutParams(lps);
            // Named shape options are applied first and then adjusted: 4dp rounded corners, the
            // placeholder for loading, error and paused download, and a max size of imageSize by
            // imageSize.
            image.setOptionsByName(ImageShape.ROUND_MINI_RECT);
            image.getOptions()
                    .setImageShaper(new com.allaren.image.shaper.RoundRectImageShaper(DensityUtils.dp2px(4f)))
                    .setLoadingImage(ImageLoader.loadingPlaceholder)
                    .setErrorImage(ImageLoader.loadingPlaceholder)
                    .setPauseDownloadImage(ImageLoader.loadingPlaceholder)
                    .setMaxSize(imageSize, imageSize);
        }
    }
}
