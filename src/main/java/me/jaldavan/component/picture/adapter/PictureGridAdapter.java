/*
 * Drives a picture and video picker grid. A flat media list is regrouped into items, where a
 * PictureClassify date header comes before each run of media from the same day, and an optional
 * camera tile sits at adapter position 1. View types are 1 for the camera, 2 for media and 3 for
 * headers, and getItemViewType and onBindViewHolder share one position-to-items mapping. Selection
 * lives in selectedMedias, is matched to media by path, is capped at maxNum and can be numbered in
 * selection order; each change is reported to OnPictureSelectListener. A tap either toggles
 * selection or asks the listener for a preview, depending on mode, media type and the allow flags.
 */
package me.jaldavan.component.picture.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.component.imageloader.interceptor.ImageInterceptor;
import me.jaldavan.component.picture.model.IPicture;
import me.jaldavan.component.picture.model.PictureClassify;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.util.CalendarUtils;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.AnimationInflater;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;
import me.jaldavan.widget.toast.ToastManager;

public class PictureGridAdapter extends BaseRecyclerAdapter {

    private OnPictureSelectListener selectListener;
    private final Context context;
    /**
     * A quarter of the default screen width, read once at construction. MediaViewHolder decodes
     * and sizes every thumbnail to this square.
     */
    private final int thumbnailSize = ViewUtils.getScreenWidthDefault() / 4;

    private boolean showCamera = true;
    /**
     * A mixed list of headers and media built by refreshItems. With the camera shown, it is one
     * entry shorter than the adapter count.
     */
    private List<IPicture> items = new ArrayList<>();
    private List<PictureMedia> medias = new ArrayList<>();
    /**
     * Entries are matched to grid media by path, not by identity, so a selection list built
     * elsewhere still marks the right cells.
     */
    private List<PictureMedia> selectedMedias = new ArrayList<>();
    /**
     * Mode 2 hides the check area on every cell and, when a listener is set, sends every media tap
     * to preview.
     */
    private int mode = 1;
    private boolean allowPreview = false;
    private int maxNum;
    private boolean allowCheck;
    private int selectedBackgroundRes;
    private boolean showNumber;

    public PictureGridAdapter(Context context, RecyclerView recyclerView, boolean showCamera,
                              int maxNum, int mode, boolean allowCheck, boolean allowPreview, int selectedBackgroundRes, boolean showNumber) {
        super(context, recyclerView);
        this.context = context;
        this.mode = mode;
        this.showCamera = showCamera;
        this.maxNum = maxNum;
        this.allowCheck = allowCheck;
        this.allowPreview = allowPreview;
        this.selectedBackgroundRes = selectedBackgroundRes;
        this.showNumber = showNumber;

        // Seeds today's header so that position 0 has an item before setMedias runs; refreshItems
        // rebuilds it the same way.
        if (this.showCamera) {
            items.add(new PictureClassify(CalendarUtils.getDayStart(System.currentTimeMillis()).getTime()));
        }
    }

    public interface OnPictureSelectListener {

        void onSelectionChanged(List<PictureMedia> mediaList);

        void onCameraRequested();

        void onPreviewRequested(PictureMedia pictureMedia, int position, View view);
    }

    public void setSelectListener(OnPictureSelectListener listener) {
        this.selectListener = listener;
    }

    /**
     * Videos (type 2) go to preview when mode is 2 or preview is allowed, and images (type 1) go
     * to preview when mode is 2 or checking is allowed. Every other case, including having no
     * listener, toggles selection instead. The index passed is the media's place in the flat
     * medias list, not its adapter position.
     */
    private void onMediaClick(int type, PictureMedia media, MediaViewHolder vh, View v) {
        ViewUtils.disableClickTemporarily(v);
        if ((type == 2 && (mode == 2 || allowPreview) && selectListener != null)
                || (type == 1 && (mode == 2 || allowCheck) && selectListener != null)) {
            selectListener.onPreviewRequested(media, medias.indexOf(media), vh.image);
        } else {
            toggleSelect(vh, media);
        }
    }

    private void onCameraClick(View v) {
        if (selectListener != null) {
            selectListener.onCameraRequested();
        }
    }

    /**
     * Copies the order number from the selected entry with the same path onto this media and shows
     * it. The text is cleared first so a recycled cell doesn't keep an old number.
     */
    private void updateNumber(MediaViewHolder vh, PictureMedia pictureMedia) {
        vh.check.setText("");
        for (PictureMedia media : selectedMedias) {
            if (media.getPath().equals(pictureMedia.getPath())) {
                pictureMedia.setNum(media.getNum());
                vh.check.setText(String.valueOf(pictureMedia.getNum()));
            }
        }
    }

    private void onCheckClick(MediaViewHolder vh, PictureMedia media, View v) {
        toggleSelect(vh, media);
    }

    /**
     * The check view's selected state decides whether this cell counts as selected. At the limit
     * only a new selection is refused, with a toast shown after 50 ms; deselecting always goes
     * through.
     */
    private void toggleSelect(MediaViewHolder vh, PictureMedia media) {
        boolean isChecked = vh.check.isSelected();
        if (selectedMedias.size() >= maxNum && !isChecked) {
            ToastManager.showErrorDelayed(context.getString(R.string.picture_message_max_num, maxNum), 50L);
            return;
        }

        if (isChecked) {
            // Removal matches by path, and the loop breaks right after removing so the changed
            // list is not iterated further.
            for (PictureMedia pictureMedia : selectedMedias) {
                if (pictureMedia.getPath().equals(media.getPath())) {
                    selectedMedias.remove(pictureMedia);
                    renumberSelected();
                    break;
                }
            }
            // The remaining selected cells are redrawn so their numbers update. Each is found in
            // items and shifted by one when the camera tile is shown.
            for (PictureMedia pictureMedia : selectedMedias) {
                int index = items.indexOf(pictureMedia);
                if (index >= 0) {
                    notifyItemChanged(index + (showCamera ? 1 : 0));
                }
            }
        } else {
            // A new selection gets the next number, so a third pick gets 3.
            selectedMedias.add(media);
            media.setNum(selectedMedias.size());
        }
        // The cell is redrawn and its check state flipped; the pop-in animation plays only when
        // the cell turns selected. The listener then receives the live selection list.
        notifyItemChanged(vh.getAdapterPosition());
        updateCheckState(vh, !isChecked, true);
        if (selectListener != null) {
            selectListener.onSelectionChanged(selectedMedias);
        }
    }

    /**
     * Rounds to whole seconds before splitting, then pads minutes and seconds to two digits. For
     * example, 125400 ms rounds to 125 s and gives 02:05. Minutes are not capped, so 6000000 ms
     * gives 100:00.
     */
    public String formatDuration(long duration) {
        long minutes = Math.round(duration / 1000d) / 60;
        long seconds = Math.round(duration / 1000d) % 60;
        String str = "";
        if (minutes < 10) {
            str += "0";
        }
        str += minutes + ":";
        if (seconds < 10) {
            str += "0";
        }
        str += seconds;
        return str;
    }

    /**
     * Consecutive media with the same day share one header, and a day that appears again after
     * another day gets a new header. Without the camera, days A, A, B give header A, m1, m2,
     * header B, m3. With the camera, today's header comes first, so media from today reuse it. An
     * empty result still gets one header, stamped with the current time rather than the day start.
     */
    public void refreshItems() {
        items.clear();
        long lastUpdateAtDay = -1;
        if (showCamera) {
            lastUpdateAtDay = CalendarUtils.getDayStart(System.currentTimeMillis()).getTime();
            items.add(new PictureClassify(lastUpdateAtDay));
        }

        for (PictureMedia media : medias) {
            if (media.getLastUpdateAtDay() != lastUpdateAtDay) {
                lastUpdateAtDay = media.getLastUpdateAtDay();
                items.add(new PictureClassify(media.getLastUpdateAtDay()));
            }
            items.add(media);
        }
        if (items.size() == 0) {
            items.add(new PictureClassify(System.currentTimeMillis()));
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list itself and rebuilds items from it.
     */
    public void setMedias(List<PictureMedia> media) {
        this.medias = media;
        refreshItems();
    }

    /**
     * Checked cells get a stronger translucent black overlay than unchecked ones. The pop-in
     * animation plays only when anim is set and the cell becomes checked.
     */
    public void updateCheckState(MediaViewHolder vh, boolean checked, boolean anim) {
        vh.check.setSelected(checked);
        if (checked) {
            if (anim) {
                Animation animation = AnimationInflater.loadAnimation(context, R.anim.modal_in);
                if (animation != null) {
                    vh.check.startAnimation(animation);
                }
            }
            vh.image.setColorFilter(0x80000000, PorterDuff.Mode.SRC_ATOP);
        } else {
            vh.image.setColorFilter(0x20000000, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
        refreshItems();
    }

    /**
     * A linear scan by path, so two different media objects with the same path count as one.
     */
    public boolean isSelected(PictureMedia pictureMedia) {
        for (PictureMedia media : selectedMedias) {
            if (media.getPath().equals(pictureMedia.getPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Redraws every cell, renumbers the selection, then reports it.
     */
    public void notifySelectChanged() {
        notifyDataSetChanged();
        renumberSelected();
        if (selectListener != null) {
            selectListener.onSelectionChanged(selectedMedias);
        }
    }

    /**
     * Takes the given list itself as the selection, so the caller and the adapter share it
     * afterwards.
     */
    public void setSelectedMedias(List<PictureMedia> mediaList) {
        this.selectedMedias = mediaList;
        notifySelectChanged();
    }

    public List<PictureMedia> getSelectedMedias() {
        return selectedMedias;
    }

    public List<PictureMedia> getMedias() {
        return medias;
    }

    public List<IPicture> getItems(){
        return items;
    }

    /**
     * Numbers the selected media 1..n in list order and redraws each one at the adapter position
     * recorded in its last bind. It does nothing when numbering is off.
     */
    public void renumberSelected() {
        if (showNumber) {
            int c = 0;
            for (PictureMedia pictureMedia : selectedMedias) {
                pictureMedia.setNum(++c);
                notifyItemChanged(pictureMedia.position);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the camera tile.
        return showCamera ? (items.size() + 1) : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // with the camera shown, position 1 is the camera entry and later items shift by one
        if (showCamera) {
            // With the camera shown and no items, every position reports the camera type. Position
            // 0 is not shifted and maps to items[0], today's header.
            if (items.size() == 0 || position == 1) {
                return 1;
            }
            if (position > 1) {
                position = position - 1;
            }
        }
        IPicture item = items.get(position);
        // Anything that is not a header is treated as media.
        return item instanceof PictureClassify ? 3 : 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int viewType = getItemViewType(position);
        IPicture item = null;
        if (viewType != 1) {
            // Uses the same mapping as getItemViewType: position 0 reads items[0], and positions
            // after 1 read one slot back.
            item = items.get(showCamera && position > 1 ? position - 1 : position);
        }
        if (viewType == 1) {
            CameraViewHolder vh = (CameraViewHolder) viewHolder;
            vh.cameraView.setOnClickListener(v -> onCameraClick(v));
        } else if (viewType == 3) {
            ClassifyViewHolder vh = (ClassifyViewHolder) viewHolder;
            PictureClassify classify = (PictureClassify) item;
            vh.label.setText(StringUtils.formatDate(classify.getLastUpdateAtDay()));
        } else {
            MediaViewHolder vh = (MediaViewHolder) viewHolder;
            PictureMedia media = (PictureMedia) item;
            // Stores the adapter position on the media so renumberSelected can redraw its cell
            // later.
            media.position = vh.getAdapterPosition();
            int type = media.getType();

            vh.check.setBackgroundResource(selectedBackgroundRes);

            if (mode == 2) {
                vh.checkLayout.setVisibility(View.INVISIBLE);
            } else {
                vh.checkLayout.setVisibility(View.VISIBLE);
            }

            // Numbers are filled in only when enabled. The check state is then set without
            // animation, since this is a plain rebind.
            if (showNumber) {
                updateNumber(vh, media);
            }
            updateCheckState(vh, isSelected(media), false);
            if (type == 2) {
                long duration = media.getDuration();
                vh.durationLayout.setVisibility(View.VISIBLE);
                // Videos show their length, such as 02:05, after a fixed label.
                vh.durationText.setText("时长："+ formatDuration(duration));
            } else {
                vh.durationLayout.setVisibility(View.INVISIBLE);
            }
            vh.image.setShowImageFrom(false);
            String path = media.getPath();
            vh.image.displayImage(type == 2 ? ImageInterceptor.toVideoUri(path) : path);
            // The check area gets its own click handler only when checking or preview is allowed.
            if (allowCheck || allowPreview) {
                vh.checkLayout.setOnClickListener(v -> onCheckClick(vh, media, v));
            }
            vh.itemView.setOnClickListener(v -> onMediaClick(type, media, vh, v));
        }

        (item != null ? viewHolder.itemView : viewHolder.itemView).setContentDescription(String.valueOf((item != null ? item : items.get(0)).getLastUpdateAtDay()));
        (position == 0 || (getItemViewType(position) != 3) ? viewHolder.itemView : viewHolder.itemView).setTag(position == 0 || (getItemViewType(position) != 3) ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // Type 1 inflates the camera tile and type 3 builds the header row in code; any other type
        // inflates a media cell.
        if (type == 1) {
            View itemView = inflater.inflate(R.layout.item_picture_camera, viewGroup, false);
            return new CameraViewHolder(itemView);
        } else if (type != 3) {
            View itemView = inflater.inflate(R.layout.item_picture_image, viewGroup, false);
            return new MediaViewHolder(itemView);
        } else {
            // The header is a full-width LinearLayout whose only child is the TextView, and
            // ClassifyViewHolder relies on that child being at index 0.
            LinearLayout linearLayout = new LinearLayout(context);
            TextView textView = new TextView(context);
            textView.setTextAppearance(context, R.style.font_black);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(layoutParams);
            linearLayout.addView(textView);
            linearLayout.setBackgroundColor(context.getResources().getColor(R.color.gray_line));
            linearLayout.setPadding(DensityUtils.dp2px(15f), DensityUtils.dp2px(4f), DensityUtils.dp2px(15f), DensityUtils.dp2px(4f));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, DensityUtils.dp2px(1f), 0, DensityUtils.dp2px(1f));
            linearLayout.setLayoutParams(lp);
            return new ClassifyViewHolder(linearLayout);
        }
    }

    private class ClassifyViewHolder extends RecyclerView.ViewHolder {

        private TextView label;

        public ClassifyViewHolder(ViewGroup viewGroup) {
            super(viewGroup);
            this.label = (TextView) viewGroup.getChildAt(0);
        }
    }

    public class CameraViewHolder extends RecyclerView.ViewHolder {

        View cameraView;

        public CameraViewHolder(View itemView) {
            super(itemView);
            cameraView = itemView;
        }
    }

    public class MediaViewHolder extends RecyclerView.ViewHolder {

        AdoreImageView image;
        TextView check;
        LinearLayout checkLayout;
        TextView durationText;
        RelativeLayout durationLayout;

        public MediaViewHolder(View itemView) {
            super(itemView);
            image = (AdoreImageView) itemView.findViewById(R.id.picture);
            // Thumbnails are decoded, shaped and resized to the thumbnailSize square. GIF decoding
            // is off and orientation is corrected.
            image.getOptions()
                    .setLoadingImage(ImageLoader.loadingPlaceholder)
                    .setErrorImage(ImageLoader.loadingPlaceholder)
                    .setPauseDownloadImage(ImageLoader.loadingPlaceholder)
                    .setDecodeGif(false)
                    .setCorrectOrientation(true)
                    .setMaxSize(thumbnailSize, thumbnailSize)
                    .setShapeSize(thumbnailSize, thumbnailSize)
                    .setThumbnailMode(true)
                    .setResize(thumbnailSize, thumbnailSize);

            check = (TextView) itemView.findViewById(R.id.check);
            checkLayout = (LinearLayout) itemView.findViewById(R.id.ll_check);
            durationText = (TextView) itemView.findViewById(R.id.tv_duration);
            durationLayout = (RelativeLayout) itemView.findViewById(R.id.rl_duration);
        }
    }
}
