/*
 * Shows album thumbnails in a RecyclerView, followed by one add cell while the list holds fewer
 * than maxCount pictures. getItemCount, getItemViewType and getPicture all use the same rule: the
 * add cell sits at position pictures.size() only when that size is below maxCount. Clicks on both
 * kinds of cell go to the inherited itemClickListener. As an
 * AdoreImagePreview.PreviewDeleteListener, the adapter hands the preview the on-screen image for a
 * position and removes pictures deleted there. The pictures list is stored as passed in, not
 * copied, so removals made here change the caller's list too.
 */
package me.jaldavan.ui.adapter.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.component.preview.AdoreImagePreview;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.image.AdoreImageView;

public class AlbumAdapter extends BaseRecyclerAdapter implements AdoreImagePreview.PreviewDeleteListener {
    
    //添加按钮
    private final static int VIEW_TYPE_ADD = 0;
    //相册图片
    private final static int VIEW_TYPE_PICTURE = 1;
    
    //相册图片
    private final List<PictureMedia> pictures;
    //缩略图宽高
    private final int thumbSize;
    //最多上传图片数,如没有新添加按钮
    private int maxCount;
    
    /**
     * 构建相册图片适配器
     *
     * @param recyclerView 相册列表
     * @param context      调用环境
     * @param pictures     初始相册的图片
     * @param thumbSize    缩略图的宽高
     */
    public AlbumAdapter(@NonNull RecyclerView recyclerView,
                        Context context,
                        @NonNull List<PictureMedia> pictures,
                        int thumbSize,
                        int maxCount) {
        super(context, recyclerView);
        this.pictures = pictures;
        this.thumbSize = thumbSize;
        this.maxCount = maxCount;
    }
    
    /**
     * Used for the add cell: the listener gets a null path, which sets these clicks apart from
     * picture clicks, which carry a path.
     */
    private void dispatchItemClick(RecyclerView.ViewHolder holder, View view) {
        if (itemClickListener != null) {
            itemClickListener.onClick(null, view, holder.getAdapterPosition());
        }
    }
    
    /**
     * The listener receives the holder's image view rather than the view argument, together with
     * the compressed path bound to that cell.
     */
    private void onPictureClick(String path, PictureViewHolder holder, View view) {
        ViewUtils.disableClickTemporarily(view);
        if (itemClickListener != null) {
            itemClickListener.onClick(path, holder.image, holder.getAdapterPosition());
        }
    }
    
    /**
     * The click lambda captures this path, so each rebind replaces the listener and a recycled
     * holder reports the path it currently shows.
     */
    private void bindPicture(PictureViewHolder holder, String path) {
        holder.image.displayImage(path);
        holder.image.setOnClickListener(view -> onPictureClick(path, holder, view));
        holder.image.setVisibility(View.VISIBLE);
    }
    
    @Override
    public ImageView findImageView(String path, int position) {
        // Positions past the last row have no holder, and findViewHolderForAdapterPosition returns
        // null for rows not laid out. So off-screen pictures give null, as does the add cell,
        // which is not a PictureViewHolder.
        if (position >= getItemCount()) {
            return null;
        }
        RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(position);
        if (vh != null && vh instanceof PictureViewHolder) {
            return ((PictureViewHolder) vh).image;
        }
        return null;
    }
    
    @Override
    public void onPageChanged(int startPosition, int endPosition) {
        
    }
    
    @Override
    public void onPhotoDeleted(String path, int position) {
        for (int i = 0; i < pictures.size(); i++) {
            PictureMedia m = pictures.get(i);
            // Matches on the compressed path, the same path bindPicture displays, and removes only
            // the first match; the position argument is not consulted.
            if (path.equals(m.getCompressPath())) {
                pictures.remove(m);
                notifyItemRemoved(i);
                // A full album gets its add button back, so the item count stays the same.
                if (pictures.size() == maxCount - 1) {
                    notifyItemInserted(pictures.size());
                }
                break;
            }
        }
    }
    
    public PictureMedia getPicture(int position) {
        int imageCount = pictures.size();
        // Returns null for the add cell: with maxCount 9 and 3 pictures, position 3 is the add
        // cell. Any other position must be below pictures.size() or get throws.
        if (imageCount < maxCount && position == imageCount) {
            return null;
        }
        return pictures.get(position);
    }
    
    @Override
    public int getItemCount() {
        int imageCount = pictures.size();
        // Adds one row for the add cell while below maxCount: 3 of 9 gives 4 rows, 9 of 9 gives 9.
        return imageCount < maxCount ? imageCount + 1 : imageCount;
    }
    
    @Override
    public int getItemViewType(int position) {
        int imageCount = this.pictures.size();
        if (imageCount < maxCount && position == imageCount) {
            return VIEW_TYPE_ADD;
        }
        return VIEW_TYPE_PICTURE;
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_ADD) {
            ((AddViewHolder) holder).addButton.setOnClickListener(view -> dispatchItemClick(holder, view));
            return;
        }
        // Non-add positions are always below pictures.size(), so item is never null here.
        PictureMedia item = getPicture(position);
        bindPicture((PictureViewHolder) holder, item.getCompressPath());
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_PICTURE) {
            // Inflating against the parent without attaching gives the root view layout params,
            // which the holder constructors then resize.
            View view = inflater.inflate(R.layout.item_album, parent, false);
            return new PictureViewHolder(view, thumbSize);
        }
        View view = inflater.inflate(R.layout.item_album_add, parent, false);
        return new AddViewHolder(view, thumbSize);
    }
    
    /**
     * The whole inflated add layout acts as the button and is forced to a thumbSize square.
     */
    private class AddViewHolder extends RecyclerView.ViewHolder {
        View addButton;
        
        public AddViewHolder(View itemView, int thumbSize) {
            super(itemView);
            addButton = itemView;
            ViewGroup.LayoutParams layoutParams = addButton.getLayoutParams();
            layoutParams.height = thumbSize;
            layoutParams.width = thumbSize;
            addButton.setLayoutParams(layoutParams);
        }
    }
    
    /**
     * The item_album root must be an AdoreImageView, because the constructor casts the item view
     * to it. It is sized to a thumbSize square and shows the loader placeholder both while loading
     * and on error.
     */
    public class PictureViewHolder extends RecyclerView.ViewHolder {
        
        AdoreImageView image;
        
        public PictureViewHolder(View itemView, int thumbSize) {
            super(itemView);
            this.image = (AdoreImageView) itemView;
            ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
            layoutParams.height = thumbSize;
            layoutParams.width = thumbSize;
            image.setLayoutParams(layoutParams);
            //设置图片的默认loading等等
            image.getOptions()
                    .setLoadingImage(ImageLoader.loadingPlaceholder)
                    .setErrorImage(ImageLoader.loadingPlaceholder);
        }
    }
}
