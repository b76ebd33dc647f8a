package me.jaldavan.component.video.clip.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import me.jaldavan.component.video.clip.model.VideoThumbnailInfo;
import me.jaldavan.widget.image.AdoreImageView;

/**
 * The thumbnail strip under the video: one fixed-width slot per VideoThumbnailInfo, filled in as
 * the extractor delivers the frame saved for that slot's index.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailHolder> {

    private final Context context;
    private final List<VideoThumbnailInfo> items;
    private final int itemWidth;

    public ThumbnailAdapter(Context context, List<VideoThumbnailInfo> items, int itemWidth) {
        this.context = context;
        this.items = items;
        this.itemWidth = itemWidth;
    }

    /**
     * Stores the delivered frame in the slot with the same index and redraws that slot; a frame
     * for an index outside the strip is dropped.
     */
    public void addThumbnail(VideoThumbnailInfo info) {
        if (info.index < 0 || info.index >= items.size()) {
            return;
        }
        items.set(info.index, info);
        notifyItemChanged(info.index);
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AdoreImageView imageView = new AdoreImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        return new ThumbnailHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ThumbnailHolder holder, int position) {
        String path = items.get(position).path;
        if (path == null) {
            holder.image.setImageDrawable(null);
        } else {
            holder.image.displayImage(path);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ThumbnailHolder extends RecyclerView.ViewHolder {

        final AdoreImageView image;

        ThumbnailHolder(AdoreImageView itemView) {
            super(itemView);
            image = itemView;
        }
    }
}
