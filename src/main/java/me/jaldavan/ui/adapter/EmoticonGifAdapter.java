/*
 * Shows a grid of GIF thumbnails from a list of ThirdGifBean. Each cell is a square AdoreImageView
 * built in code, and a tap passes the bean and its position to itemClickListener.
 */
package me.jaldavan.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.model.bean.third.biaioqing.ThirdGifBean;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.image.AdoreImageView;

/**
 * 更多gif图表情适配器
 */

public class EmoticonGifAdapter extends BaseRecyclerAdapter {

    private final List<ThirdGifBean> beans;

    /**
     * Cell edge in the units passed to the constructor, truncated from the float; it sets both the
     * layout size and the maximum decode size.
     */
    private final int imageSize;

    public EmoticonGifAdapter(Context context, @NonNull RecyclerView recyclerView, @NonNull List<ThirdGifBean> beans, float imageSize) {
        super(context, recyclerView);

        this.beans = beans;
        this.imageSize = (int) imageSize;
    }

    @Override
    public int getItemCount() {
        return DensityUtils.sizeOf(beans);
    }

    @Override
    public long getItemId(int position) {
        // Uses the hash code of the bean's main value as the id when the bean and that value
        // exist; otherwise it falls back to the base id.
        if (getItemCount() == 0 || beans.get(position) == null || beans.get(position).getMain() == null) {
            return super.getItemId(position);
        } else {
            return beans.get(position).getMain().hashCode();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ThirdGifBean bean = beans.get(i);

        // A null bean returns early, so the recycled cell keeps its previous image and listener.
        if (bean == null) return;

        GifHolder gifHolder = (GifHolder) viewHolder;

        gifHolder.itemView.setOnClickListener(view -> onItemClick(bean, i, view));

        loadThumb(gifHolder.image, bean.getGifThumb());
    }

    private void loadThumb(AdoreImageView imageView, String thumbUrl) {
        imageView.setShowImageFrom(false);
        imageView.displayImage(thumbUrl);
    }

    /**
     * 回调，将选中的item传回
     *
     */
    private void onItemClick(ThirdGifBean bean, int position, View view) {
        // The view's clicks are briefly disabled before the callback runs, so quick repeat taps do
        // not report the same bean twice.
        ViewUtils.disableClickTemporarily(view);

        if (itemClickListener != null) {
            itemClickListener.onClick(bean, view, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // No layout is inflated: the image view itself is the item view, which is why GifHolder
        // casts itemView directly.
        AdoreImageView imageView = new AdoreImageView(context);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(imageSize, imageSize));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        imageView.setOptionsByName(ImageShape.RECT);
        imageView.getOptions().setMaxSize(imageSize, imageSize);

        return new GifHolder(imageView);
    }

    private static class GifHolder extends RecyclerView.ViewHolder {
        private final AdoreImageView image;

        public GifHolder(View itemView) {
            super(itemView);
            image = (AdoreImageView) itemView;
        }
    }
}
