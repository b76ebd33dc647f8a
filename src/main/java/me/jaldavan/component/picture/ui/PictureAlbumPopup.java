/*
 * Drop-down popup that lists media folders in a RecyclerView. Each folder holding already-selected
 * media is marked with a count, and a tapped non-empty folder is reported to an
 * OnAlbumSelectListener before the popup closes. The constructor keeps the folder list, copies the
 * selected media and builds the view. refreshEmptyState then either fills the adapter and
 * recomputes folder checks, or shows an empty message chosen by the media type. Folder marking
 * matches by path string, so selection entries need not be the same objects as the folder images.
 */
package me.jaldavan.component.picture.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.component.picture.adapter.AlbumFolderAdapter;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.component.picture.model.PictureMediaFolder;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.recyclerview.decoration.divider.DividerBuilder;
import me.jaldavan.widget.recyclerview.manager.FixLinearLayoutManager;

public class PictureAlbumPopup extends PopupWindow implements View.OnClickListener,
        AlbumFolderAdapter.OnFolderClickListener {

    private final Context context;
    private List<PictureMediaFolder> folders = new ArrayList<>();
    private View contentView;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private int mediaType;
    private int maxHeight;

    private AlbumFolderAdapter albumAdapter;
    private OnAlbumSelectListener listener;
    /**
     * The constructor copies the caller's selection into this list, so adding to or removing from
     * the caller's list later does not reach it.
     */
    private List<PictureMedia> selectedMedias = new ArrayList<>();

    @Override
    public void onClick(View v) {

    }

    public interface OnAlbumSelectListener {
        void onAlbumSelected(String folder, List<PictureMedia> medias);
    }

    public PictureAlbumPopup(Context context, List<PictureMediaFolder> albums, List<PictureMedia> selected, int type) {
        this.context = context;
        // A null album list leaves the empty list in place, which makes refreshEmptyState show the
        // empty view.
        if (albums != null) {
            this.folders = albums;
        }
        if (selected != null) {
            this.selectedMedias.addAll(selected);
        }
        this.mediaType = type;
        initView();
        refreshEmptyState();
    }

    /**
     * Recomputes each folder's checked flag and count from the selection. First, checked folders
     * are reset to unchecked with count 0. Then, in each folder, every image whose path equals a
     * selected path raises the count. Example: a folder of images a, b, c with a and c selected
     * ends checked with count 2; a path listed twice in the selection is counted twice. Any
     * exception is printed and swallowed, and setFolders is then not called.
     */
    private void updateFolderChecks(List<PictureMedia> selectedMedias) {
        try {
            if (selectedMedias == null) {
                selectedMedias = new ArrayList<>();
            }
            List<PictureMediaFolder> folder = albumAdapter.getFolders();
            for (PictureMediaFolder mediaFolder : folder) {
                if (mediaFolder.isChecked()) {
                    mediaFolder.setCheckedNum(0);
                    mediaFolder.setChecked(false);
                }
            }
            if (selectedMedias.size() > 0) {
                for (PictureMediaFolder mediaFolder : folder) {
                    // The counter is per folder, so each folder's count starts from zero.
                    int pathIndex = 0;
                    for (PictureMedia media : mediaFolder.getImages()) {
                        String path = media.getPath();
                        for (PictureMedia checkImage : selectedMedias) {
                            // A null image path here throws a NullPointerException, which the
                            // outer handler catches, ending the whole update.
                            if (path.equals(checkImage.getPath())) {
                                pathIndex++;
                                mediaFolder.setChecked(true);
                                // Set on every match, so the final value is the folder's total
                                // number of matches.
                                mediaFolder.setCheckedNum(pathIndex);
                            }
                        }
                    }
                }
            }
            albumAdapter.setFolders(folder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        contentView = LayoutInflater.from(context).inflate(R.layout.pw_picture_album, null);
        setContentView(contentView);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        emptyView = (TextView) contentView.findViewById(R.id.tv_empty);
        emptyView.setOnClickListener(this);
        albumAdapter = new AlbumFolderAdapter(context, recyclerView);
        FixLinearLayoutManager manager = new FixLinearLayoutManager(context);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerBuilder(context)
                .height(DensityUtils.dpToPx(0.5f))
                .color(context.getResources().getColor(R.color.gray_line))
                .build());
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(albumAdapter);
        albumAdapter.setOnFolderClickListener(this);
        // Full screen width; the height wraps the content and may be trimmed by limitHeight.
        this.setWidth(ViewUtils.getScreenWidthDefault());
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Deferred onto the RecyclerView's message queue, so it runs after the current setup
        // finishes.
        recyclerView.post(this::limitHeight);
        setFocusable(true);
        // PopupWindow needs a non-null background for outside touches to dismiss it on older
        // Android versions. Together with focusability and outside-touchable, this lets a tap
        // outside or the back key close the popup.
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
    }

    private void recordSelection(String folder, List<PictureMedia> medias) {
    }

    /**
     * Shrinks the popup only when a positive maxHeight is set and the current height exceeds it;
     * with maxHeight at 0 nothing changes.
     */
    private void limitHeight() {
        int height = getHeight();
        if (height > maxHeight && maxHeight > 0) {
            setHeight(maxHeight);
        }
    }

    protected void refreshEmptyState() {

        if (folders.size() > 0) {
            emptyView.setVisibility(View.GONE);
            albumAdapter.setFolders(folders);
            updateFolderChecks(selectedMedias);
        } else {
            // 没有图片的时候显示空View
            emptyView.setVisibility(View.VISIBLE);
            // Type 1 shows the no-photo text and type 2 the no-video text; any other value leaves
            // the empty view's text unchanged.
            switch (mediaType) {
                case 1:
                    emptyView.setText(context.getString(R.string.picture_no_photo));
                    break;
                case 2:
                    emptyView.setText(context.getString(R.string.picture_no_video));
                    break;
            }
        }
    }

    @Override
    public void onFolderSelected(String folder, List<PictureMedia> medias) {
        // A null or empty folder is ignored and the popup stays open. Otherwise the listener, if
        // set, gets the folder name and media, and then the popup closes.
        if (medias != null && medias.size() > 0) {
            recordSelection(folder, medias);
            if (listener != null) {
                listener.onAlbumSelected(folder, medias);
            }
            dismiss();
        }
    }

    public void setListener(OnAlbumSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void showAsDropDown(View anchor) {
        super.showAsDropDown(anchor);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor, xoff, yoff, gravity);
    }
}
