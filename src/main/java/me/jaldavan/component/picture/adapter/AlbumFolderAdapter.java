/*
 * Shows a list of album folders, each row bound from one PictureMediaFolder: a cover taken from
 * the folder's first image path, its name, its image count and, when the folder is checked, a
 * badge with its checked count. setFolders swaps in the list and redraws every row. A row click
 * redraws all rows and then passes the folder's name and image list to the registered
 * OnFolderClickListener. Each row's click handler is rebound on every bind, so it captures the
 * folder currently shown in that row.
 */
package me.jaldavan.component.picture.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaren.image.request.Priority;
import com.allaren.image.request.LoadRequest;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.component.imageloader.interceptor.ImageInterceptor;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.component.picture.model.PictureMediaFolder;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.image.AdoreImageView;

public class AlbumFolderAdapter extends BaseRecyclerAdapter {

    private List<PictureMediaFolder> folders = new ArrayList<>();
    private OnFolderClickListener folderClickListener;

    public AlbumFolderAdapter(Context context, RecyclerView recycler) {
        super(context, recycler);
    }

    public interface OnFolderClickListener {
        void onFolderSelected(String folderName, List<PictureMedia> images);
    }

    /**
     * The redraw and the callback both happen only when a listener is set, and the redraw is
     * requested before the listener is called.
     */
    private void onFolderClick(PictureMediaFolder mediaFolder, View view) {
        ViewUtils.disableClickTemporarily(view);

        if (folderClickListener != null) {
            notifyDataSetChanged();
            folderClickListener.onFolderSelected(mediaFolder.getName(), mediaFolder
                    .getImages());
        }
    }


    public List<PictureMediaFolder> getFolders() {
        return folders;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list appear only
     * after another notify call.
     */
    public void setFolders(List<PictureMediaFolder> folders) {
        this.folders = folders;
        notifyDataSetChanged();
    }

    public void setOnFolderClickListener(OnFolderClickListener listener) {
        folderClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        FolderViewHolder holder = (FolderViewHolder) viewHolder;
        PictureMediaFolder pictureFolder = folders.get(i);
        String name = pictureFolder.getName();
        int imageNum = pictureFolder.getImageNum();
        String imagePath = pictureFolder.getFirstImagePath();

        // INVISIBLE rather than GONE keeps the badge's space in the layout for unchecked folders.
        if (pictureFolder.isChecked()) {
            holder.checkedNum.setVisibility(View.VISIBLE);
            holder.checkedNum.setText("" + pictureFolder.getCheckedNum());
        } else {
            holder.checkedNum.setVisibility(View.INVISIBLE);
        }

        int typeSource = pictureFolder.getType();
        // For folders of type 2 the cover path goes through ImageInterceptor.toVideoUri before
        // loading. displayImage can return null, which is why the result is checked before its
        // priority is raised to HIGH.
        LoadRequest imageLoadTask = holder.firstImage.displayImage(typeSource == 2 ? ImageInterceptor.toVideoUri(imagePath) : imagePath);
        if (imageLoadTask != null) {
            imageLoadTask.setPriority(Priority.HIGH);
        }
        // The count is wrapped in parentheses, so a folder with 12 images shows (12).
        holder.imageCount.setText("(" + imageNum + ")");
        holder.folderName.setText(name);

        holder.itemView.setOnClickListener(v -> onFolderClick(pictureFolder, v));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createFolderViewHolder(viewGroup, i);
    }

    public FolderViewHolder createFolderViewHolder(ViewGroup parent, int type) {
        View itemView = inflater.inflate(R.layout.item_picture_album_folder, parent, false);
        return new FolderViewHolder(itemView);
    }

    class FolderViewHolder extends RecyclerView.ViewHolder {

        AdoreImageView firstImage;
        TextView folderName;
        TextView imageCount;
        TextView checkedNum;

        public FolderViewHolder(View itemView) {
            super(itemView);
            firstImage = ((AdoreImageView) itemView.findViewById(R.id.first_image));
            // Covers load in thumbnail, low-quality mode and show the shared loading placeholder
            // while loading, on error and while downloads are paused.
            firstImage.getOptions()
                    .setThumbnailMode(true)
                    .setLoadingImage(ImageLoader.loadingPlaceholder)
                    .setErrorImage(ImageLoader.loadingPlaceholder)
                    .setPauseDownloadImage(ImageLoader.loadingPlaceholder)
                    .setLowQuality(true);

            folderName = ((TextView) itemView.findViewById(R.id.tv_folder_name));
            imageCount = ((TextView) itemView.findViewById(R.id.image_num));
            checkedNum = ((TextView) itemView.findViewById(R.id.tv_img_num));
        }
    }
}
