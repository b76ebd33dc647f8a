/*
 * Shows a grid of photo URLs in a RecyclerView and, when isSelf is true and fewer than nine photos
 * are held, puts an extra add cell at position 0. getItemCount, getItemViewType, getPhtotUrl and
 * setImage all apply this same rule, so adapter positions are one ahead of indexes into photos
 * while the add cell is shown. Photo cells request a download URL sized to photoSize and show a
 * cached bitmap or a rounded placeholder until the loader fills them. Clicks go to
 * onItemClickListener: a null item for the add cell, otherwise the URL and its index in photos.
 */
package me.jaldavan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.loader.ImageLoader;
import me.jaldavan.loader.Type;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ViewUtils;

public class AlbumAdapter extends BaseRecyclerViewAdapter {

    /**
     * Placeholder with rounded top corners, built once in the constructor and shown in any photo
     * cell whose image is not yet in the memory cache.
     */
    private final Bitmap defaultBm;
    private Context context;
    private final List<String> photos;
    private final LayoutInflater mInflater;
    /**
     * Side length in pixels of every cell; used both for the cell layout params and as the
     * requested download size.
     */
    private final int photoSize;

    /**
     * When false, no add cell is shown, whatever the photo count.
     */
    private boolean isSelf = true;

    private ImageLoader imageLoader;

    public AlbumAdapter(@NonNull RecyclerView recyclerView, Context context, @NonNull List<String> photos, @Nullable ImageLoader imageLoader, boolean isSelf) {
        super(recyclerView);
        this.isSelf = isSelf;
        this.photos = photos;
        this.context = context;
        this.imageLoader = imageLoader;
        // With no loader from the caller, the adapter creates one of its own.
        if (this.imageLoader == null) {
            this.imageLoader = new ImageLoader(context);
        }
        this.mInflater = LayoutInflater.from(context);

        Bitmap bitmap = BitmapFactory.decodeResource(App.appContext.getResources(), R.drawable.default_photo);
        // Scales an 8dp corner from the on-screen width (screen minus 50dp) to the bitmap's own
        // width. For example, with a 400px bitmap, d2p(8)=16, a 1080px screen and d2p(50)=100:
        // 400*16/980 = 6.53, cast to 6.
        int corner = (int) (bitmap.getWidth() * Utils.d2p(8) * 1.f / (ViewUtils.getScreenWidth() - Utils.d2p(50)));
        defaultBm = BitmapUtils.getTopRoundedBitmap(bitmap, corner);
        bitmap.recycle();
        int screenWidth = ViewUtils.getScreenWidth();
        int margin = 2;
        // Fits four cells per row with five 2dp gaps; dividing by 4.1 instead of 4 leaves some
        // slack. With a 1080px screen and d2p(2)=4: (1080-20)/4.1 = 258.5, so cells are 258px.
        photoSize = (int) ((screenWidth - Utils.d2p(margin) * 5) * 1.0d / 4.1d);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // View type 1 is a photo cell; any other type gets the add cell.
        if (viewType == 1) {
            return new PhotoViewHolder(mInflater.inflate(R.layout.item_pic, parent,false));
        } else {
            return new AddViewHolder(mInflater.inflate(R.layout.item_grid_add, parent,false));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (getItemViewType(position) == 0) {
            ((AddViewHolder) holder).root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        // A null item tells the listener that the add cell was clicked rather than
                        // a photo.
                        onItemClickListener.onClick(null, v, position);
                    }
                }
            });
        } else {
            String url = getPhtotUrl(position);
            PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
            setImage(viewHolder.photoView, url, position);
        }
    }


    private void setImage(final ImageView imageView, final String imgUrl, int position) {
        // 有发布或者加入按钮
        final int photoPosition;
        // Converts the adapter position to an index into photos by skipping the add cell when it
        // is present, matching the rule in getPhtotUrl.
        if (!isSelf || photos.size() >= 9) {
            photoPosition = position;
        } else {
            photoPosition = position - 1;
        }

        String url = StringUtils.getDownloadImageUrl(imgUrl, photoSize);
        // The tag records which URL this recycled view currently wants.
        imageView.setTag(url);
        Bitmap bm = imageLoader.getBitmapFromMemory(Type.NORMAL, url);
        if (bm == null) {
            imageView.setImageBitmap(defaultBm);
            imageLoader.loadImage(url, imageView, Type.NORMAL);
        } else {
            imageView.setImageBitmap(bm);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against repeated taps on the same view.
                ViewUtils.preventMultipleClicks(v);
                if (onItemClickListener != null) {
                    // The listener receives the unsized URL, not the sized download URL.
                    onItemClickListener.onClick(imgUrl, imageView, photoPosition);
                }

            }
        });
    }
    /**
     *返回指定位置的图片地址，添加按钮所在位置返回空串
     */
    public String getPhtotUrl(int position) {
        // For example, with isSelf true and 3 photos, position 0 returns "" and position 2 returns
        // photos.get(1); with 9 or more photos, positions map directly.
        int size = photos.size();
        if (isSelf && size < 9) {// 有发布或者加入按钮
            if (position == 0) {
                return "";
            } else {
                return photos.get(position -1);
            }
        } else {
            return photos.get(position);
        }
    }


    @Override
    public int getItemCount() {
        int size = photos.size();
        int i = 0;
        if (isSelf && size < 9) {
            i = 1;
        }
        // For example, 3 photos with isSelf true gives 4 items; 9 photos gives 9.
        return size + i;
    }

    @Override
    public int getItemViewType(int position) {

        int size = photos.size();
        if (isSelf && size < 9 && position == 0) {
            return 0;
        }else {
            return 1;
        }
    }
    class AddViewHolder extends RecyclerView.ViewHolder {
        View root;

        public AddViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            // Forces the cell to a photoSize square; the view was inflated against parent, which
            // gives it layout params to change.
            ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
            layoutParams.height = photoSize;
            layoutParams.width = photoSize;
            root.setLayoutParams(layoutParams);
        }
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView photoView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            photoView = (ImageView) itemView;
            ViewGroup.LayoutParams layoutParams = photoView.getLayoutParams();
            layoutParams.height = photoSize;
            layoutParams.width = photoSize;
            photoView.setLayoutParams(layoutParams);

        }
    }
}
